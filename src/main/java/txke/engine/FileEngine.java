/*
 * Static helpers read and write whole files as UTF-8 text, create folders and delete files. Each
 * method catches its IOException, prints it and carries on, so a caller sees only an empty string
 * or a write that did not happen.
 */
package txke.engine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写工具，文本一律按 UTF-8 处理。出错时只打印异常，不向调用者抛出。
 */
public class FileEngine {

	/**
	 * 读取整个文件；文件不存在或读取失败时返回 ""。
	 */
	public static String read(String path) {
		File file = new File(path);
		if (!file.isFile())
			return "";
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int len;
			// read returns -1 at the end of the stream, which ends the loop. The bytes are decoded
			// once, after the loop, so a multi-byte character split across two buffers still
			// decodes.
			while ((len = in.read(buf)) > 0)
				out.write(buf, 0, len);
			return out.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		} finally {
			// Runs on the return path and on the failure path; in is still null if the
			// FileInputStream constructor threw, and close skips null.
			close(in);
		}
	}

	/**
	 * 写入文本，append 为 true 时追加到文件末尾，否则覆盖。
	 * 上级目录不存在时先创建（用户目录只在登录时建立）。
	 */
	public static void write(String path, String text, boolean append) {
		if (text == null)
			return;
		File file = new File(path);
		File parent = file.getParentFile();
		// Creating the parents first stops the FileOutputStream constructor failing on a missing
		// directory.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		OutputStream out = null;
		try {
			out = new FileOutputStream(file, append);
			out.write(text.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	/**
	 * 创建目录（含上级目录），已存在时不做任何事。
	 */
	public static void createFolder(String path) {
		File dir = new File(path);
		if (!dir.exists())
			dir.mkdirs();
	}

	/**
	 * 删除文件；目录只有为空时才会被删除，不存在时不做任何事。
	 */
	public static void delete(String path) {
		File file = new File(path);
		if (file.exists())
			file.delete();
	}

	/**
	 * 文件最后修改时间（毫秒），文件不存在时为 0。
	 */
	public static long getlastModified(String path) {
		return new File(path).lastModified();
	}

	private static void close(java.io.Closeable c) {
		if (c == null)
			return;
		try {
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
