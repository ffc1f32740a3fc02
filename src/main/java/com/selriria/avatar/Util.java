/*
 * Builds request URLs for the avatar web API, reads and writes text cache files on external
 * storage, and offers string, phone-number and bitmap helpers. Every URL starts at Const.host,
 * ends with Const.APP_ID, and joins its arguments as given with no URL encoding, so a value
 * holding & or = changes the query. Most builders read Const.user.userkey, so Const.user must be
 * set first; the register, verify and login builders do not need it. All cache helpers resolve the
 * same path: external storage root, the selriria folder, then path and file.
 */
package com.selriria.avatar;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class Util {


	/**
	 * The boolean is written into the query as the text true or false.
	 */
	public static String getUrlUploadImage(String projectid,boolean isemail) {
    	return Const.host + "/api/MobilePortraitUpload?userkey=" + Const.user.userkey+ "&projectid=" + projectid + "&isemail=" +isemail+"&appid="+Const.APP_ID;
    }	
	
	public static String getUrlMobilSetPublicPortraitByUpload(String ids) {
    	return Const.host + "/api/MobilSetPublicPortraitByUpload?userkey=" + Const.user.userkey + "&ids=" + ids+"&appid="+Const.APP_ID;
    }	
	
	/**
	 * Accepts exactly eleven digits starting with 13, 15 or 18: 13812345678 matches, while
	 * 14812345678 and 1381234567 do not. A null account throws NullPointerException.
	 */
	public static boolean isMobileNum(String account){
    	return account.matches("^(13|15|18)\\d{9}$");
    }
	
	public static String getUrlPotraitPubList(String pageSize , String pageIndex){
		return Const.host + "/api/mobilegettopicpagelist?pagesize="+pageSize+"&pageindex="+pageIndex+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	public static String getUrlPortraitListMore(String pageSize,String pageIndex,String topicid){
		return Const.host + "/api/mobilegetportraitpagelistbytopicid?pagesize="+pageSize+"&pageindex="+pageIndex+"&topicid="+topicid+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	public static String getUrlPortraitSelectorStore(String mobileno){
		return Const.host + "/api/MobileGetPublicPortraitByMobile?mobileno="+mobileno+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	public static String getUrlUpdatePortraitByNames(String nameString){
		return Const.host + "/api/MobileGetPortaitByUserNames?nameStrings="+nameString+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	public static String getUrlPortraitByMobiles(String mobiles){
		return Const.host + "/api/MobileGetPortaitByMobiles?mobiles="+mobiles+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	
	
	public static String getUrlAllIconByTopicID(String topicid){
		return Const.host + "/api/mobilegettopicportraitlist?topicid="+topicid+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	public static String getUrlUpdatePortraitByID(String projectId ,String portraitId,boolean isEmail){
		return Const.host + "/api/MobileSetPublicPortrait?projectId="+projectId+"&portraitId="+portraitId+"&isEmail="+isEmail+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
	}
	
	/**
	 * The password goes into the query as given, while the login builder hashes it first; no user
	 * key is added.
	 */
	public static String getUrlRegister(String mobile , String pw,String nickyname) {
    	return Const.host + "/api/usermobilenoregister?mobileno=" + mobile + "&password=" + pw + "&nickname="+nickyname +"&appid="+Const.APP_ID;
    }
    
    public static String getUrlVerify(String mobile , String code) {
    	return Const.host + "/api/checkmobileregistercode?mobileno=" + mobile + "&code=" + code+"&appid="+Const.APP_ID;
    }
    
    /**
     * The password is replaced by the result of EncoderUtils.encodeByMD5, and platform and version
     * come from Const.
     */
    public static String getUrlLoginAbsolute(String username,String password){
    	return Const.host + "/api/mobilelogin?username="+username+"&password="+EncoderUtils.encodeByMD5(password)+"&platform="+Const.platform+"&ver="+Const.ver+"&appid="+Const.APP_ID;
    }
    public static String getUrlLogoutAbsolute(){
    	return Const.host + "/api/mobilelogout?userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
    }
    
    public static String getUrlGetPubPortraitAbsolute(){
    	return Const.host + "/api/mobilegetpublicportrait?userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
    }
    
    public static String getUrlMobileGetSharePortraits(String pageIndex){
    	return Const.host + "/api/MobileGetSharePortraits?pageIndex="+pageIndex+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
    }
    
    public static String getUrlMobileSetPublicPortraitByIds(String ids,String portraitId){
    	return Const.host + "/api/MobileSetPublicPortraitByIds?ids="+ids+"&portraitId="+portraitId+"&userkey="+Const.user.userkey+"&appid="+Const.APP_ID;
    }
    
    
    /**
     * When storage is mounted and nothing exists at the path, creates directories for all of it,
     * file name included. The result is always null.
     */
    public static String getCache(String path,String file) {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		String sdardDir = Environment.getExternalStorageDirectory().toString();
    		String fpath = sdardDir+"/selriria/"+path+file;
    		File f = new File(fpath);
    		if (!f.isDirectory() && !f.exists()) {
    		    f.mkdirs();
    		}
    	}
    	return null;
    }
    
    /**
     * Returns false without checking the file when external storage is not mounted.
     */
    public static boolean isExist(String path,String file) {
    	boolean rtn = false;
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		String sdardDir = Environment.getExternalStorageDirectory().toString();
    		String fpath = sdardDir+"/selriria/"+path+file;
    		File f = new File(fpath);
    		rtn = f.exists();
    	}
    	return rtn;
    }
    
    /**
     * Replaces the file's whole content with xml and returns false when storage is not mounted or
     * the write throws.
     */
    public static boolean writeCache(String path,String file, String xml) {
    	if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
    		String sdardDir = Environment.getExternalStorageDirectory().toString();
    		String fpath = sdardDir+"/selriria/"+path+file;
    		File f = new File(fpath);
    		// createNewFile needs the parent directory to exist; when it is missing, its error is
    		// only printed and the stream below fails too, so the method returns false.
    		if (!f.exists()){
    			try {
    				f.createNewFile();
    			} catch (IOException e) {
    				e.printStackTrace();
    			}
    		}
    		
    		FileOutputStream fos = null;
    		try {
    			fos = new FileOutputStream(f);
    			// getBytes uses the platform default charset, whereas convertStreamToString
    			// decodes UTF-8.
    			fos.write(xml.getBytes());
    		} catch (Exception e) {
    			e.printStackTrace();
    			return false;
    		} finally {
    			// The stream is closed even after a failed write, and a failure to close is only
    			// printed.
    			if (fos != null) {
    				try {
    					fos.close();
    				} catch (IOException e) {
    					e.printStackTrace();
    				}
    			}
    		}
    		return true;
    	}
    	else return false;
    }
    
    /**
     * Decodes the whole stream as UTF-8 one char at a time and trims the surrounding whitespace.
     * The stream is always closed here, and after a read error the text read so far is still
     * returned.
     */
    public static String convertStreamToString(InputStream is) {
        StringBuilder sb = new StringBuilder();
        try {
			InputStreamReader reader = new InputStreamReader(is, "UTF-8");
			int i=-1;
        	while ((i=reader.read())!=-1){
				sb.append((char)i);
			}
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
            	is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString().trim();
    }
    
    /**
     * Stretches the bitmap to exactly newWidth by newHeight without keeping its aspect ratio:
     * resizing 200 by 100 to 50 by 50 gives scales 0.25 and 0.5. The true flag turns on filtering.
     */
    public static Bitmap resizeBitmap(Bitmap bm, int newWidth, int newHeight) {  
        int width = bm.getWidth();  
        int height = bm.getHeight();  
        float scaleWidth = ((float) newWidth) / width;  
        float scaleHeight = ((float) newHeight) / height;
        
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);
        
        Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height,  
                matrix, true);  
        return resizedBitmap;  
    }  

}
