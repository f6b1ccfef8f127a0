// Writes the sample SD card's generated content (run by the build: java stubs/MakeCard.java <card>):
// the help document Literary/LHelp.ldx + LHelp.lat from stubs/card/LHelp.txt and a blank placeholder picture.
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import javax.imageio.ImageIO;

public class MakeCard {
	public static void main(String[] args) throws IOException {
		File card = new File(args[0]);
		String help = new String(Files.readAllBytes(Paths.get("stubs/card/LHelp.txt")), StandardCharsets.UTF_8);
		writeIndexed(new File(card, "Literary/LHelp"), ".ldx", ".lat",
				("\ufeff" + help.replace("\n", "\r\n")).getBytes(StandardCharsets.UTF_16LE), jpeg(400, 200));
	}

	// a blank placeholder picture
	static byte[] jpeg(int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, 0xd8d0c0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	// an index of little-endian (offset, length) pairs into the data file, one an entry
	static void writeIndexed(File base, String index, String data, byte[]... entries) throws IOException {
		base.getParentFile().mkdirs();
		try (FileOutputStream ix = new FileOutputStream(base + index); FileOutputStream dt = new FileOutputStream(base + data)) {
			int off = 0;
			for (byte[] e : entries) {
				ix.write(le32(off));
				ix.write(le32(e.length));
				dt.write(e);
				off += e.length;
			}
		}
	}

	static byte[] le32(int v) {
		return new byte[] { (byte)v, (byte)(v >> 8), (byte)(v >> 16), (byte)(v >> 24) };
	}
}
