// Writes the sample SD card's generated content (run by the build: java stubs/MakeCard.java <card>):
// the help document Literary/LHelp.ldx + LHelp.lat from stubs/card/LHelp.txt and a blank placeholder picture,
// the sample Samhung dictionaries samhung/dicdata/*.idx + *.sha from stubs/card/dictionary.txt,
// and the speech engine's data folder TTS_DB (the engine's stand-in needs nothing in it).
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class MakeCard {
	public static void main(String[] args) throws IOException {
		File card = new File(args[0]);
		String help = new String(Files.readAllBytes(Paths.get("stubs/card/LHelp.txt")), StandardCharsets.UTF_8);
		writeIndexed(new File(card, "Literary/LHelp"), ".ldx", ".lat",
				("\ufeff" + help.replace("\n", "\r\n")).getBytes(StandardCharsets.UTF_16LE), jpeg(400, 200));
		writeDictionaries(new File(card, "samhung/dicdata"), Files.readAllLines(Paths.get("stubs/card/dictionary.txt")));
		new File(card, "TTS_DB").mkdirs();
	}

	// ---- Samhung dictionaries, in the format com.app.dic.samhung.BHSearch reads ----

	static final String HEAD = "(C)PMI (2005-2011) Mobile Search Ver 4.0";
	static final int SERIAL = 20090923;	// COMMON.SH_DIC_SERIAL
	static final int EQUAL = 1, TRIE = 2;	// BH_EQUAL_SEARCH, BH_DIC_SEARCH
	// the bits of the length-prefixed key that make the hash: (byte, bit from the top)
	static final int[][] HASH_BITS = { { 0, 6 }, { 0, 5 }, { 0, 4 }, { 1, 7 }, { 1, 6 }, { 1, 5 }, { 1, 4 }, { 2, 7 } };

	// "[NAME]" starts a dictionary; "key | line | line" an entry: a line "+n text" is indented n steps,
	// "@key" shows picture key of ImageInfo. Each dictionary's keys are given in order, as it searches them.
	static void writeDictionaries(File dir, List<String> lines) throws IOException {
		dir.mkdirs();
		String name = null;
		TreeMap<String, byte[]> entries = new TreeMap<>();
		for (String line : lines) {
			if (line.startsWith("[") || line.isEmpty()) {
				if (name != null)
					writeDictionary(new File(dir, name), !name.contains("Info"), entries);
				name = line.isEmpty() ? null : line.substring(1, line.length() - 1);
				entries.clear();
			} else if (!line.startsWith("#")) {
				String[] parts = line.split(" \\| ");
				entries.put(parts[0], entry(parts));
			}
		}
		if (name != null)
			writeDictionary(new File(dir, name), !name.contains("Info"), entries);
		byte[] png = image(120, 80);
		ByteArrayOutputStream picture = new ByteArrayOutputStream();
		picture.write(le32(120));
		picture.write(le32(80));
		picture.write(png);
		TreeMap<String, byte[]> images = new TreeMap<>();
		images.put("tree", picture.toByteArray());
		writeSha(new File(dir, "ImageInfo"), false, EQUAL, images);
	}

	static void writeDictionary(File base, boolean secure, TreeMap<String, byte[]> entries) throws IOException {
		writeSha(base, secure, TRIE, entries);
	}

	// an entry as DicView reads it: the headword item, 0x0d, then each paragraph's items and 0x0d
	static byte[] entry(String[] parts) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		item(out, faceOf(parts[0]), 0, parts[0]);
		out.write(0x0d);
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i];
			if (p.startsWith("@")) {
				byte[] key = p.substring(1).getBytes(StandardCharsets.UTF_16LE);
				out.write('.');
				out.write(key.length);
				out.write(0);
				out.write(key);
			} else {
				if (p.startsWith("+")) {
					out.write('+');
					out.write(p.charAt(1) - '0');
					p = p.substring(3);
				}
				item(out, 3, i == 1 ? 1 : 0, p);
			}
			out.write(0x0d);
		}
		return out.toByteArray();
	}

	static void item(ByteArrayOutputStream out, int face, int style, String text) throws IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_16LE);
		out.write('#');
		out.write(face << 4);
		out.write(style << 4);
		out.write(b.length);
		out.write(b.length >> 8);
		out.write(b);
	}

	// DicView's faces: 0 English, 5 Russian, 1 Chinese and Japanese, 3 Korean
	static int faceOf(String key) {
		char c = key.charAt(0);
		return c < 0x80 ? 0 : c >= 0x400 && c < 0x460 ? 5 : c >= 0xac00 ? 3 : 1;
	}

	// Writes base.sha (header, hash index, records) and base.idx (the record of each key, in order).
	// A TRIE dictionary has a record for every prefix of its keys, pointing at the first key it begins.
	static void writeSha(File base, boolean secure, int type, TreeMap<String, byte[]> entries) throws IOException {
		List<String> keys = new ArrayList<>(entries.keySet());
		TreeMap<String, Integer> records = new TreeMap<>();
		for (int k = keys.size() - 1; k >= 0; k--)
			for (int n = type == TRIE ? 1 : keys.get(k).length(); n <= keys.get(k).length(); n++)
				records.put(keys.get(k).substring(0, n), k);

		ByteArrayOutputStream data = new ByteArrayOutputStream();
		TreeMap<Integer, List<Integer>> buckets = new TreeMap<>();
		int[] keyPos = new int[keys.size()];
		int maxData = 0;
		for (String search : records.keySet()) {
			int k = records.get(search);
			String key = keys.get(k);
			byte[] sk = search.getBytes(StandardCharsets.UTF_16LE), rk = key.getBytes(StandardCharsets.UTF_16LE);
			byte[] body = search.equals(key) ? entries.get(key) : new byte[0];
			buckets.computeIfAbsent(hash(sk), h -> new ArrayList<>()).add(data.size());
			if (search.equals(key))
				keyPos[k] = data.size();
			data.write(sk.length);
			data.write(sk);
			if (type == TRIE) {
				data.write(rk.length);
				data.write(rk);
			}
			data.write(le32(body.length));
			data.write(body);
			data.write(le32(k));
			maxData = Math.max(maxData, body.length);
		}

		ByteArrayOutputStream index = new ByteArrayOutputStream(), second = new ByteArrayOutputStream();
		int size = 1 << HASH_BITS.length;
		for (int h = 0; h < size; h++) {
			List<Integer> b = buckets.get(h);
			if (b == null)
				index.write(le32(0x7fffffff));
			else if (b.size() == 1)
				index.write(le32(0x80000000 | b.get(0)));
			else {
				index.write(le32(size * 4 + second.size()));
				second.write(0);
				second.write(le32(b.size()));
				for (int off : b) {
					second.write(new byte[2]);
					second.write(le32(off));
				}
			}
		}
		index.write(second.toByteArray());

		ByteArrayOutputStream tags = new ByteArrayOutputStream();
		int headerLen = 43 + 69, dataStart = headerLen + index.size();
		tags.write(45); tags.write(type);
		tags.write(46); tags.write(1);
		tags.write(47); tags.write(le32(keys.size()));
		tags.write(48); tags.write(le32(maxData));
		tags.write(49); tags.write(HASH_BITS.length);
		for (int i = 0; i < 16; i++) {
			tags.write(i < HASH_BITS.length ? HASH_BITS[i][0] : 0);
			tags.write(i < HASH_BITS.length ? HASH_BITS[i][1] : 0);
		}
		tags.write(50); tags.write(le32(headerLen));
		tags.write(51); tags.write(le32(index.size()));
		tags.write(52); tags.write(le32(dataStart));
		tags.write(53); tags.write(le32(data.size()));
		tags.write(56);
		byte[] t = tags.toByteArray(), serial = le32(SERIAL);
		for (int i = 0; secure && i < t.length; i++)
			t[i] ^= serial[i % 4];

		try (FileOutputStream sha = new FileOutputStream(base + ".sha"); FileOutputStream idx = new FileOutputStream(base + ".idx")) {
			sha.write(HEAD.getBytes(StandardCharsets.ISO_8859_1));
			sha.write(44);
			sha.write(headerLen);
			sha.write(headerLen >> 8);
			sha.write(t);
			sha.write(index.toByteArray());
			sha.write(data.toByteArray());
			for (int pos : keyPos)
				idx.write(le32(dataStart + pos));
		}
	}

	// BHSearch.QSearchDisk's hash: the chosen bits of [length, key bytes...]
	static int hash(byte[] key) {
		int h = 0;
		for (int i = 0; i < HASH_BITS.length; i++) {
			int q = HASH_BITS[i][0], b = q == 0 ? key.length : q <= key.length ? key[q - 1] & 0xff : 0;
			if ((b & (0x80 >> HASH_BITS[i][1])) != 0)
				h += 1 << i;
		}
		return h;
	}

	// blank placeholder pictures
	static byte[] jpeg(int w, int h) throws IOException {
		return picture(w, h, "jpg");
	}

	static byte[] image(int w, int h) throws IOException {
		return picture(w, h, "png");
	}

	static byte[] picture(int w, int h, String format) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, 0xd8d0c0);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, format, out);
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
