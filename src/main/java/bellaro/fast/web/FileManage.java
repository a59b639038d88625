/*
 * Moves files over HTTP: downloadPic streams a URL into a local file, and uploadFile sends a
 * bitmap or a local file as a multipart/form-data POST and parses the JSON reply. uploadFile
 * writes the multipart headers itself and hands the file body to uploadImgChild or
 * uploadFileChild, chosen by fileType. It then writes the closing boundary and reads the whole
 * response. Outcomes go to a FastYuCallBack, with 1 for success and -1 for failure.
 */
package bellaro.fast.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.widget.ProgressBar;

import bellaro.fast.data.FastYuCallBack;
import bellaro.fast.util.FastYuUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import org.json.JSONObject;

public class FileManage {
	/**
	 * call must be non-null. Success is reported once the streams are closed. A malformed URL
	 * or an I/O error reports -1, and an I/O error deletes the file at des.
	 */
	public void downloadPic(String imgUrl,String des,String showSize,final ProgressBar proBar,final FastYuCallBack call){
		Log.e("downloadPic",imgUrl+"=="+des);
		try {
			URL url = new URL(imgUrl);
			URLConnection conn = url.openConnection();  
		    conn.connect();  
		    InputStream in = conn.getInputStream();  
		    File desFile=new File(des);
		    // Creates the file only when it is absent; an existing file is still truncated when
		    // FileOutputStream opens it.
		    if(!desFile.exists()){
		    	desFile.createNewFile();
		    }
		    OutputStream out = new FileOutputStream(desFile);  
		    byte[] buffer = new byte[1024];  
		    int bytesRead = 0;  
		    try {
		    	// Copies in reads of up to 1024 bytes until end of stream, writing only the
		    	// bytesRead bytes that each read filled.
		    	while ((bytesRead = in.read(buffer)) != -1) {  
		    		out.write(buffer, 0, bytesRead);  	       
		    	}  
		    } finally {
		    	out.close();  
		    	in.close();    
		    }
		    call.callBack(1, "成功下载", "");
		}catch(MalformedURLException e){
			call.callBack(-1, "下载失败", "");
			e.printStackTrace();
		} catch (IOException e) {            
			new File(des).delete();
			call.callBack(-1, "下载失败", "");
			e.printStackTrace();
		}
	}
	public void uploadFile(Object obj,String actionUrl,Map<String,String> datas,final FastYuCallBack call,final ProgressBar sendBar,String fileType) {
		// The image name is used only for msg_img uploads; every other type takes its name from
		// obj.
		String newName ="fastyuAnd.jpg"; 
		// fileType must be non-null here. The name is the URI-decoded text after the last '/', e.g.
		// "/sdcard/a/b%20c.pdf" gives "b c.pdf"; with no '/' the whole string is used.
		if(!fileType.equals(FastYuUtil.msg_img)){
    		newName=Uri.decode(obj.toString().substring(obj.toString().lastIndexOf("/")+1));
    	}
		String end = "\r\n";  
		String twoHyphens = "--";  
		// The same boundary string goes into the Content-Type header and the closing marker, and
		// it must not occur inside the file bytes.
		String boundary ="---------742118716goepefsdfs---";  
		HttpURLConnection con = null;  
		Log.e("上传", "beforeUpload");
		try {  
			URL url =new URL(actionUrl);  
			con= (HttpURLConnection) url.openConnection();  
			con.setDoOutput(true);  
			con.setDoInput(true);  
			con.setUseCaches(false);  
			con.setRequestMethod("POST");   
			con.setRequestProperty("Connection", "Keep-Alive");   
			con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 6.1; zh-CN; rv:1.9.2.6)");  
			con.setRequestProperty("Content-Type","multipart/form-data; boundary="+boundary);  
			DataOutputStream ds =new DataOutputStream( con.getOutputStream());  
			StringBuffer strBuf = new StringBuffer();  
			// Writes the "Filename" part with newName as its value, then opens the "fileToUpload"
			// part. The blank line after its header means the raw file bytes follow directly.
			strBuf.append(twoHyphens + boundary + end);  
			strBuf.append("Content-Disposition: form-data; name=\"Filename\""+ end);  
			strBuf.append(end); 
			strBuf.append(newName+ end); 	
			strBuf.append(twoHyphens + boundary + end);  
			strBuf.append("Content-Disposition: form-data; name=\"fileToUpload\"; filename=\""+ newName+"\""+end);  
			strBuf.append("Content-Type:" + "application/octet-stream"+end+end);   
			ds.write(strBuf.toString().getBytes());  
			Log.e("上传", "Uploading");
           
            // obj must be a Bitmap for msg_img and a path string for msg_file; any other fileType
            // sends an empty file part.
            if(fileType!=null&&fileType.equals(FastYuUtil.msg_img)){    
            	uploadImgChild((Bitmap)obj, ds, sendBar);
            }
            if(fileType!=null&&fileType.equals(FastYuUtil.msg_file)){
            	uploadFileChild(obj.toString(), ds, sendBar);
            }
           
			Log.e("上传", "afterUpload");
			// The CRLF ends the file bytes, and "--boundary--" then closes the multipart body.
			byte[] endData = (end + twoHyphens + boundary + twoHyphens+ end).getBytes();  
			ds.write(endData); 
			ds.flush(); 	
			ds.close();
			Log.e("上传", "close Out");
			StringBuffer strBufRet =new StringBuffer();  
			Log.e("上传", "wait ResPonse");	
			// getInputStream waits for the server's reply; the reply is read in full, with its
			// lines joined by "\n", before parsing.
			BufferedReader in = new BufferedReader(new InputStreamReader( con.getInputStream())); 
			
			Log.e("上传", "get reader");
			String line = null;  
			while ((line= in.readLine()) !=null) {  
				strBufRet.append(line).append("\n");  
			}  
			Log.e("上传", "after reader");
			in.close();
			JSONObject node=new JSONObject(strBufRet.toString());
			Log.e("rz", "rz="+strBufRet.toString());
			if(!node.getString("error").equals("0")||node.isNull("imgurl")||node.getString("imgurl").equals("")){
				if(call!=null){
					call.callBack(-1, "上传失败:", "");
				}
			}else{
				if(call!=null){
					call.callBack(1, "成功上传", "http://"+node.getString("imgurl"));
				}
			}
			Log.e("上传", "jieshu");
			sendBar.setProgress(100);
        }catch(Exception e){  
        	   e.printStackTrace();  
        	   if(call!=null){
				  call.callBack(-1, "上传出现异常:"+e.getMessage(),"");
			   }
			   Log.e("上传出现异常", "sfsd:"+e.getMessage());	
		}finally{
            // Runs on both success and failure, so the connection is always released.
            if(con!=null)  
                con.disconnect();  
        }  
	}
	private void uploadFileChild(String filepath,OutputStream out,final ProgressBar sendBar) throws IOException{
		Log.e("uploade", filepath);
		// URI-decodes the path before opening it, so "%20" becomes a space; uploadFile has already
		// decoded only the name part.
		File file =new File(Uri.decode(filepath));  
		DataInputStream in =new DataInputStream(new FileInputStream(file)); 
        int bytes =0;	
		byte[] bufferOut =new byte[1024];	
		try {
			while ((bytes = in.read(bufferOut)) != -1) {	
				out.write(bufferOut, 0, bytes);	
				// Flushes after each chunk so the bytes go to the connection as they are read.
				out.flush();
			}	
		} finally {
			in.close(); 
		}
	}
	private void uploadImgChild(Bitmap mBitmap,OutputStream out,final ProgressBar sendBar) throws IOException{
		Log.e("uploadImgChild",mBitmap+"=");
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		// Compresses the whole bitmap to JPEG at quality 80 in memory before anything is sent.
		mBitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		byte[] bufferOut=baos.toByteArray(); 
		// Images under 1024 bytes are written in one call, and the bar is set to 100 at once.
		if(bufferOut.length<1024){
            out.write(bufferOut, 0, bufferOut.length);	
            out.flush();
            sendBar.setProgress(100);
		}else{
			int start=0;
			int len=0;
			// Sends copies of up to 1024 bytes until start reaches the length; a 2500-byte image
			// goes out as 1024, 1024 and 452 bytes.
			while (start!=bufferOut.length) {
				if((bufferOut.length-start)<1024){
					len=bufferOut.length-start;
				}else{
					len=1024;
				}
			    byte[] bufferTemp=new byte[len];
			    System.arraycopy(bufferOut, start, bufferTemp, 0, len);
			    start+=len;
		    	out.write(bufferTemp, 0, bufferTemp.length);	
	            out.flush();
			}
		}
	}
}
