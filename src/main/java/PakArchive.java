import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * A pak: a folder of resources named like the pak, such as /co.pak/start.s. Each load returns
 * null when the entry is absent.
 */
public class PakArchive {
	String name;

	public PakArchive(String name, boolean keepOpen) {
		this.name = name;
	}

	public InputStream openStream(String entry) {
		return getClass().getResourceAsStream(name + (entry.startsWith("/") ? "" : "/") + entry);
	}

	/** Negative when the pak has no such entry. */
	public int findEntry(String entry) {
		return loadBytes(entry) == null ? -1 : 0;
	}

	public byte[] loadBytes(String entry) {
		InputStream in = openStream(entry);
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	public String loadText(String entry) {
		byte[] data = loadBytes(entry);
		try {
			return data == null ? null : new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public Image loadImage(String entry) {
		byte[] data = loadBytes(entry);
		return data == null ? null : Image.createImage(data, 0, data.length);
	}

	public Image loadCachedImage(String entry, boolean cache) {
		return loadImage(entry);
	}
}
