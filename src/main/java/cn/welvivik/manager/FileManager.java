package cn.welvivik.manager;

import java.io.File;

public class FileManager {
	
	/**
	 * 删除文件
	 * @param path 文件的路径
	 */
	public static void deleteFile(Object path) {
		// Only String and File are handled; any other type and null do nothing.
		if(path != null){
			File file = null;
			if(path instanceof String){
				String filePath = (String) path;
				if(filePath.startsWith("file://")){
					filePath = filePath.replace("file://", "");
				}
				file = new File(filePath);
			}
			if(path instanceof File){
				file = (File) path;
			}
			if(file != null && file.exists()){
				// The result of delete is ignored, so a failed delete is silent.
				file.delete();
			}
		}
	} 
}
