/*
 * Guesses a name's sex with naive Bayes on its last character. train counts how often each last
 * character appears per sex in name|sex lines, then serializes the counts as a NameModel to
 * train.mod in the working directory; readModel loads such a model instead. One of them must
 * succeed before testName. train adds to the existing counters and maps, so a second call
 * accumulates onto the first.
 */
package com.huawei.cfp.namepredict;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class Predictor {

	private NameModel model = null;
	private int total = 0;
	private int totalmale = 0;
	private int totalfemale = 0;
	private HashMap<String,Integer> male2 = new HashMap<String,Integer>();
	private HashMap<String,Integer> female2 = new HashMap<String,Integer>();
	private int male2_size = 0;
	private int female2_size = 0;
	
	public Predictor(){
		
	}
	public void train(String trainFile){
		   BufferedReader in;
		   String str;
		   try {
				System.out.println("read trainFile ...");
			    in = new BufferedReader(new InputStreamReader(new FileInputStream(trainFile),"UTF8"));
			    System.out.println("training model ...");
			    while ((str=in.readLine())!=null){
			    	 // Lines without exactly one separator are skipped, and so are names of one
			    	 // character or fewer.
			    	 String [] tmp = str.split("\\|");
				     if (tmp.length != 2)
				   		continue;   		    	  
				     String name = tmp[0];
				     String sex = tmp[1];	
				     if (name.length() <= 1) 
				   		 continue;
				     
				     // Every accepted line is counted, even when the sex matches neither marker,
				     // so total can exceed totalmale plus totalfemale and lower both priors.
				     total ++;
				     
				   	 String tmpName1 = null;
				   	 String tmpName2 = null;
				     // Only tmpName2 is used as a key, and for two-character and longer names
				     // alike it is the final character.
				     if (name.length() == 2){
				       	tmpName1 = name.substring(1);
				       	tmpName2 = name.substring(1);
				   	 }
				   	 else if (name.length() >= 3){
				       	tmpName1 = name.substring(name.length() - 2, name.length());
				       	tmpName2 = name.substring(name.length() - 1, name.length());
				   	 }
				   	  
				   	 if (tmpName1 == null || tmpName2 == null)
				       	continue;
				     
				      if (sex.equals("男")){
				     	 totalmale ++;
				     	 if (male2.get(tmpName2) == null)
				       	   male2.put(tmpName2, 1);
				     	 else{
				       	   int num = male2.get(tmpName2);
				       	   male2.put(tmpName2, num + 1);
				     	 }
				   	 }
				     
				   	 if (sex.equals("女")){
				     	 totalfemale ++;
				     	 if (female2.get(tmpName2) == null)
				       	   female2.put(tmpName2, 1);
				     	 else{
				       	   int num = female2.get(tmpName2);
				       	   female2.put(tmpName2, num + 1);
				     	 }
				   	 }
			   }
			   in.close();
				   
		   } catch (IOException e) {
			   
		   }
		   
		   // A model is saved only when both sexes were seen; otherwise nothing is written and
		   // model keeps its earlier value.
		   if ((total > 0 && totalmale > 0 && totalfemale > 0)){
			    System.out.println("save model ...");
			    model = new NameModel(total,totalmale,totalfemale,male2,female2);
			    male2_size = male2.size();
			    female2_size = female2.size();
			    saveModel();
		   }
		   else System.out.println("train file is not valid!");
	}
	   
	private void saveModel() {
		try{
			  FileOutputStream fos = new FileOutputStream("train.mod");
		      ObjectOutputStream oos = new ObjectOutputStream(fos);
		      oos.writeObject(model);
		      oos.flush();
		      oos.close(); 
			 
		   }  catch (Exception e) {
			  e.printStackTrace();
		      
		   }
	   }

	   /**
	    * Returns null when the stream cannot be read as a NameModel, which readModel turns into
	    * false; the stream is not closed here.
	    */
	   private NameModel readModelfromStream(InputStream in){
		   NameModel myModel = null;
		   try {
			   ObjectInputStream ois = new ObjectInputStream(in);
			   myModel = (NameModel) ois.readObject();
		   }  catch (Exception e){
			   e.printStackTrace();
		   }
		   
		   return myModel;
	   }
	   public boolean readModel(InputStream in) {
		   boolean ret = true;
		   System.out.println("read model ...");
		   model = readModelfromStream(in);
		   if (model == null)
			   ret = false;
		   else{
			   total = model.getTotal();
			   totalmale = model.getTotalmale();
			   totalfemale = model.getTotalfemale();
			   male2 = model.getMale2();
			   female2 = model.getFemale2();
			   male2_size = male2.size();
			   female2_size = female2.size();
		   }
		   return ret;
	   }
	   /**
	    * Returns -2 with no model, -1 when the name is null or its trimmed length is outside 2 to
	    * 5, otherwise 1 for male, 0 for female, or 2 when neither share passes 0.51. Each score is
	    * (count + 1) / (sex total + distinct keys) * sex total / total. With 60 male, 40 female,
	    * total 100, 10 and 8 keys, and counts 5 and 1: p_male = 6/70 * 0.6 ≈ 0.0514 and p_female =
	    * 2/48 * 0.4 ≈ 0.0167, so the male share is ≈ 0.755 and the result is 1.
	    */
	   public int testName(String name){
		   int res = -2;
		   double p_male=0,p_female=0;
		   int num = 0;
		   if (model != null){
			   if (name == null || name.trim().length() > 5 || name.trim().length() <= 1)
				   res = -1;
			   else{
				   String s = name.trim();
				   String lastName = s.substring(s.length() - 1);
				   if (male2.get(lastName) == null)
  	               	 num = 0;
				   else num = male2.get(lastName);
				   // The +1 keeps a character unseen for one sex from zeroing that sex's score.
				   p_male = ((double)(num + 1 )/(totalmale + male2_size)) * ((double)totalmale/total);
				   if (female2.get(lastName) == null)
	               	 num = 0;
				   else num = female2.get(lastName);
				   p_female = ((double)(num + 1)/(totalfemale + female2_size)) * ((double)totalfemale/total);
				   
				   // A male share in (0.49, 0.51] falls through to 2.
				   if (p_male/(p_male + p_female) > 0.51)
					   res = 1;
				   else if (p_female/(p_male + p_female) > 0.51)
					   res = 0;
				   else res = 2;
			   }
		   }
		   
		   return res;
	   }

	   
}
