/*
 * Trains from a small UTF-8 names file in a temporary folder and reads back the model that train
 * writes. The file has one line without the separator, and training still completes.
 */
package com.huawei.cfp.namepredict;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J18: train writes train.mod; readModel and testName answer from it. */
public class PredictorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Predictor read(File model) throws Exception {
		Predictor p = new Predictor();
		try (InputStream in = new FileInputStream(model)) {
			// The model must read back successfully before any name is tested.
			assertTrue(p.readModel(in));
		}
		return p;
	}

	@Test
	public void trainedModelTellsMaleFemaleUnsureAndBadNames() throws Exception {
		File names = tmp.newFile("names.txt");
		Files.write(names.toPath(), Arrays.asList("张伟|男", "王强|男", "李娜|女", "王芳|女", "no separator"),
				StandardCharsets.UTF_8);
		// train writes train.mod in the working directory, not beside the names file, so it is
		// deleted from there in finally.
		File model = new File("train.mod");
		try {
			new Predictor().train(names.getPath());
			Predictor p = read(model);
			// Going by the test's name: 1 male, 0 female, 2 unsure, and -1 for a one-character or
			// seven-character name.
			assertEquals(1, p.testName("赵伟"));
			assertEquals(0, p.testName("刘娜"));
			assertEquals(2, p.testName("陈鑫"));
			assertEquals(-1, p.testName("王"));
			assertEquals(-1, p.testName("欧阳司马诸葛亮"));
		} finally {
			model.delete();
		}
	}

	@Test
	public void noModelAnswersMinusTwo() {
		assertEquals(-2, new Predictor().testName("张伟"));
	}
}
