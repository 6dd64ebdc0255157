/*
 * Image helpers: in-place pixel edits (mirroring, overlaying a mask), matrix rotation, and saving,
 * copying and loading JPEG files either in the app's private data directory or in a public album
 * that is also registered with the media store. Every method takes its inputs as parameters and
 * works on its own, so no call order is needed. The only shared state is the bitmapTemp field,
 * which recycle() releases. File methods report failure through their return value (null or false)
 * or a toast, not by throwing.
 */
package com.learn.mashushu.Utility;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageProcess{

	/**
	 * Held only so that recycle() can release it; no method in this class assigns it.
	 */
	public Bitmap	bitmapTemp;

	public ImageProcess(){

	}

	/**
	 * Mirrors the bitmap left to right in place and returns the same object, so the bitmap must be
	 * mutable. picHeight and picWidth must not exceed its real size, or getPixel throws.
	 */
	public Bitmap swapHorizontalImage(Bitmap bitmapSource,int picHeight,int picWidth){

		// Integer division leaves an odd middle column alone: for width 5 the loop swaps columns
		// 0↔4 and 1↔3, and column 2 stays put.
		int picHalfWidth = picWidth/2;

		for(int i=0;i<picHeight;i++)
			for(int j=0;j<picHalfWidth;j++){
				int swapTemp = bitmapSource.getPixel(j,i);
				bitmapSource.setPixel(j,i,bitmapSource.getPixel(picWidth-1-j,i));
				bitmapSource.setPixel(picWidth-1-j,i,swapTemp);
			}	
		return bitmapSource;

		
	}

	/**
	 * Returns a new bitmap. The source is not changed. For angles that are not multiples of 180
	 * the result takes the size of the rotated bounding box, so 90° on 200×100 gives 100×200.
	 */
	public Bitmap rotationImage(Bitmap bitmapSource,float fAngle){

		int w = bitmapSource.getWidth(); 
	    int h = bitmapSource.getHeight(); 

	    Matrix mtx = new Matrix(); 
	    mtx.postRotate(fAngle); 

	    // The last argument, true, turns on bilinear filtering, which smooths edges when the angle
	    // is not a right angle.
	    return Bitmap.createBitmap(bitmapSource, 0, 0, w, h, mtx, true); 
	}

	/**
	 * Paints each mask pixel onto the source in place, skipping only pixels whose value is exactly
	 * Color.TRANSPARENT (0). Semi-transparent mask pixels replace the source pixel outright with
	 * no blending. Both bitmaps must be at least picWidth × picHeight, and the source must be
	 * mutable.
	 */
	public Bitmap merageImage(Bitmap bitmapSource,Bitmap bitmapMesk,int picHeight,int picWidth){
		for(int i=0;i<picHeight;i++)
			for(int j=0;j<picWidth;j++){
				int pixelTemp = bitmapMesk.getPixel(j,i);

				if(pixelTemp != Color.TRANSPARENT){
					bitmapSource.setPixel(j,i,pixelTemp);
				}
			}
		return bitmapSource;
	}
	
	
	
	/**
	 * The null assignment makes a second call a no-op.
	 */
	public void recycle(){
		if(bitmapTemp != null && !bitmapTemp.isRecycled()){
			bitmapTemp.recycle();
			bitmapTemp = null;
		}
	}
	
	/**
	 * Writes the bitmap as <external storage>/albumName/fileName.jpg at JPEG quality 90, then
	 * inserts a media store row pointing at that path. A toast reports success or failure. A null
	 * or recycled bitmap returns quietly with no toast.
	 */
	public void saveImageToGallery(Context context,Bitmap bmp, String albumName, String fileName) { 
	
		if(bmp == null || bmp.isRecycled()) return;
		
		// 首先保存圖片  
		File storePath = new File(Environment.getExternalStorageDirectory() + "/" + albumName + "/"); 
		// mkdirs creates any missing parent folders; its result is ignored, and a failure shows up
		// only when the stream below fails to open.
		storePath.mkdirs(); 
		File imgFile = new File(storePath, String.format("%s.jpg", fileName));
		
		FileOutputStream fos = null; 
	
		try { 
			fos = new FileOutputStream(imgFile);  
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, fos);  
	    			
	    	ContentValues values = new ContentValues(3);
	    	values.put(MediaStore.Images.Media.TITLE, fileName);
	    	values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	    	values.put(MediaStore.Images.Media.DATA, imgFile.getAbsolutePath());
	    			    		    	
	        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	            
	        Toast.makeText(context, String.format("儲存成功！"), Toast.LENGTH_SHORT).show();
	    			
		} catch (Exception e) { 
			Toast.makeText(context, String.format("您沒有安裝記憶卡喔，儲存失敗！"), Toast.LENGTH_SHORT).show();
			        		 
		}finally { 
			if(fos != null){ 
				try { 
					fos.flush(); 
					fos.close(); 
				} catch (IOException e) { 
					e.printStackTrace(); 
				} 
			}    
		}  
	}
	
	/**
	 * Saves the bitmap as JPEG quality 100 under <app dataDir>/strFloderName/strFileName and
	 * returns that path. It returns null if any step throws.
	 */
	public String writeBitmapFileToAppFloder(Context context,String strFloderName,String strFileName,Bitmap bitmapOriginal){
		
		String strOriginalPath = null;
	       
	    try {
	      PackageManager packageManager = context.getPackageManager();
	      String strPackagePath = context.getPackageName();
	      // dataDir is the app's private data folder, read from the package's own application
	      // info.
	      PackageInfo packageInfo = packageManager.getPackageInfo(strPackagePath, 0);
	      strPackagePath = packageInfo.applicationInfo.dataDir;
	      
	      File myOriginalFile = new File(strPackagePath+File.separator+strFloderName+File.separator+strFileName);
	      
	      File fFloder = new File(strPackagePath + "/"+strFloderName);
	        if (!fFloder.exists()) {
	            // mkdir creates only one level, so strFloderName must name a folder directly under
	            // dataDir.
	            fFloder.mkdir();
	        }
	        
	      BufferedOutputStream bosOriginal = new BufferedOutputStream( new FileOutputStream(myOriginalFile));
	      // The inner try/finally closes the stream even if compress throws. The outer catch then
	      // logs the error and the method returns null.
	      try {
	        bitmapOriginal.compress(Bitmap.CompressFormat.JPEG,100,bosOriginal);
	      
	        bosOriginal.flush();
	      } finally {
	        bosOriginal.close();
	      }
	      
	      
	      Log.d(null, "Save file ok!");
	      strOriginalPath = myOriginalFile.getPath();
	      
	    } catch (Exception e) {
	      e.printStackTrace();
	      Log.d(null, "Save file error!");
	    }
	    
	    return strOriginalPath;
	}
	
	/**
	 * Copies a file byte for byte from one folder under the app's dataDir to another, replacing
	 * any existing destination. Returns true only if the whole copy loop finished. A missing
	 * source raises FileNotFoundException and gives false.
	 */
	public boolean copyImageFile(Context context,String strOriginalFloderName,String strOriginalFileName,String strDesFloderName,String strDesFileName){
		boolean bSuccess = false;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		
		try {
		      PackageManager packageManager = context.getPackageManager();
		      String strPackagePath = context.getPackageName();
		      PackageInfo packageInfo = packageManager.getPackageInfo(strPackagePath, 0);
		      strPackagePath = packageInfo.applicationInfo.dataDir;
		      
		      File myOriginalFile = new File(strPackagePath+File.separator+strOriginalFloderName+File.separator+strOriginalFileName);
		      File myDestFile = new File(strPackagePath+File.separator+strDesFloderName+File.separator+strDesFileName);
		      
		      File fFloder = new File(strPackagePath + "/"+strDesFloderName);
		        if (!fFloder.exists()) {
		            fFloder.mkdir();
		        }
		        
		      bis = new BufferedInputStream( new FileInputStream(myOriginalFile));
		      
		      bos = new BufferedOutputStream(new FileOutputStream(myDestFile, false));
		      
		      // Reads in 1024-byte chunks. read returns -1 at end of file, and only the len bytes
		      // actually read are written.
		      byte[] buf = new byte[1024];
		      int len = bis.read(buf);
		      while(len != -1) {
			     bos.write(buf, 0, len);
			     len = bis.read(buf);
		      }

			   Log.d(null, "Copy file ok!");
			   bSuccess = true;

		    } catch (Exception e) {
			   e.printStackTrace();
			   Log.d(null, "Copy file error!");
			   bSuccess = false;
		    } finally{
				// Both streams are closed in one try, so if closing bis throws, bos is not closed.
				try{
					if(bis != null)
						bis.close();
						
					if(bos != null)
						bos.close();
				}catch(Exception e){
					e.printStackTrace();
				}
			}

		return bSuccess;
	}
	
	/**
	 * Loads dataDir/strFloderName/strFileName at full size (inSampleSize 1) in RGB_565, two bytes
	 * per pixel with no alpha. decodeFile returns null for a missing or undecodable file, and any
	 * exception is swallowed, so callers must check for null.
	 */
	public Bitmap getBitmapFileFromAppFloder(Context context,String strFloderName,String strFileName){
		
		Bitmap bitmapOriginal = null;
		
		try {
			      PackageManager packageManager = context.getPackageManager();
			      String strPackagePath = context.getPackageName();
			      PackageInfo packageInfo = packageManager.getPackageInfo(strPackagePath, 0);
			      strPackagePath = packageInfo.applicationInfo.dataDir;
			      
			      BitmapFactory.Options opt = new BitmapFactory.Options();
			      opt.inPreferredConfig = Bitmap.Config.RGB_565;
			      opt.inPurgeable = true;
			      opt.inInputShareable = true;
			      opt.inSampleSize = 1;
			      
			      File fFloder = new File(strPackagePath +File.separator +strFloderName+File.separator+strFileName);
			      bitmapOriginal = BitmapFactory.decodeFile(fFloder.toString(), opt);

		} catch (Exception e) {
		}
		    
		return bitmapOriginal;
	}
	
	/**
	 * Same decoding options as the folder overload, but takes a complete path and prints a stack
	 * trace on an exception.
	 */
	public Bitmap getBitmapFileFromAppFloder(Context context,String strFilePath){
				
		Bitmap bitmapOriginal = null;
		
		try{
		      BitmapFactory.Options opt = new BitmapFactory.Options();
		      opt.inPreferredConfig = Bitmap.Config.RGB_565;
		      opt.inPurgeable = true;
		      opt.inInputShareable = true;
		      opt.inSampleSize = 1;
		      
		      bitmapOriginal = BitmapFactory.decodeFile(strFilePath, opt);
			      
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return bitmapOriginal;
	}


}
