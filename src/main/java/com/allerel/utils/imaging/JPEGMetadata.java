package com.allerel.utils.imaging;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.imageio.stream.ImageInputStream;

/**
 * Metadatos de un fichero JPEG, leídos de sus segmentos de cabecera: SOF (size and number of
 * components), APP1 EXIF (orientation and thumbnail) and APP2 ICC_PROFILE (colour profile, which
 * may be split over several segments).
 */
public class JPEGMetadata extends ImageMetadata {

	private static final byte[] EXIF_ID = "Exif\0\0".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] ICC_ID = "ICC_PROFILE\0".getBytes(StandardCharsets.ISO_8859_1);

	/** Bytes of profile data that fit in one APP2 segment: 65535 - 2 (length) - 14 (header). */
	private static final int ICC_CHUNK_SIZE = 65519;

	private static final int SOI = 0xD8;
	private static final int EOI = 0xD9;
	private static final int SOS = 0xDA;
	private static final int APP0 = 0xE0;
	private static final int APP1 = 0xE1;
	private static final int APP2 = 0xE2;

	public JPEGMetadata() {
		m_imageType = ImageType.JPEG;
	}

	/**
	 * Lee los metadatos de un fichero JPEG.
	 * @return true si el fichero es un JPEG y se ha podido leer su cabecera, false si no.
	 */
	@Override
	public boolean load(File file) {
		try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
			if (iis == null) {
				return false;
			}
			if (iis.read() != 0xFF || iis.read() != SOI) {
				return false;
			}
			TreeMap<Integer, byte[]> iccChunks = new TreeMap<>();
			boolean sofFound = false;

			while (true) {
				int b = iis.read();
				if (b == -1) {
					break;
				}
				if (b != 0xFF) {
					// Not at a marker: the header is damaged.
					return false;
				}
				int marker = iis.read();
				// Fill bytes (0xFF) may stand before a marker.
				while (marker == 0xFF) {
					marker = iis.read();
				}
				if (marker == -1 || marker == EOI || marker == SOS) {
					break;
				}
				if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
					// Markers without a length.
					continue;
				}
				int length = iis.readUnsignedShort();
				if (length < 2) {
					return false;
				}
				int size = length - 2;

				if (marker == APP1 || marker == APP2) {
					byte[] data = new byte[size];
					iis.readFully(data);
					if (marker == APP1 && startsWith(data, EXIF_ID)) {
						readExif(data);
					} else if (marker == APP2 && startsWith(data, ICC_ID) && data.length > ICC_ID.length + 2) {
						int seq = data[ICC_ID.length] & 0xFF;
						iccChunks.put(seq, Arrays.copyOfRange(data, ICC_ID.length + 2, data.length));
					}
				} else if (isSOF(marker)) {
					byte[] data = new byte[size];
					iis.readFully(data);
					if (data.length >= 6) {
						m_height = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
						m_width = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
						// Four components are CMYK or YCCK.
						m_rgb = (data[5] & 0xFF) != 4;
						sofFound = true;
					}
				} else {
					iis.skipBytes(size);
				}
			}

			if (!iccChunks.isEmpty()) {
				ByteArrayOutputStream profile = new ByteArrayOutputStream();
				for (byte[] chunk : iccChunks.values()) {
					profile.write(chunk);
				}
				try {
					m_iccProfile = ICC_Profile.getInstance(profile.toByteArray());
				} catch (IllegalArgumentException e) {
					System.err.println("[JPEGMetadata.load] Perfil ICC no válido en " + file.getAbsolutePath());
					m_iccProfile = null;
				}
			}
			return sofFound;

		} catch (Exception e) {
			System.err.println("[JPEGMetadata.load] " + file.getAbsolutePath() + ": " + e);
			return false;
		}
	}

	/**
	 * Comprueba si un perfil ICC es el sRGB estándar: the profile of Java's CS_sRGB, or a profile
	 * whose description starts with "sRGB" (as the usual "sRGB IEC61966-2.1").
	 */
	public static boolean isCS_sRGB(ICC_Profile profile) {
		if (profile == null) {
			return false;
		}
		if (profile.getColorSpaceType() != ColorSpace.TYPE_RGB) {
			return false;
		}
		ICC_Profile sRGB = ICC_Profile.getInstance(ColorSpace.CS_sRGB);
		if (profile == sRGB || Arrays.equals(profile.getData(), sRGB.getData())) {
			return true;
		}
		String description = getDescription(profile);
		return description != null && description.toLowerCase().startsWith("srgb");
	}

	/**
	 * Incrusta un perfil ICC en un fichero JPEG, en uno o varios segmentos APP2. The segments go
	 * after the leading APP0/APP1 segments (JFIF, EXIF) and replace any profile the file had; the
	 * image data is not decoded or changed.
	 * @return true si se ha podido escribir, false si no.
	 */
	public static boolean embedIccProfile(ICC_Profile profile, String jpegPath) {
		if (profile == null || jpegPath == null) {
			return false;
		}
		Path path = new File(jpegPath).toPath();
		Path tmp = null;
		try {
			byte[] jpeg = Files.readAllBytes(path);
			if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != SOI) {
				System.err.println("[JPEGMetadata.embedIccProfile] No es un fichero JPEG: " + jpegPath);
				return false;
			}
			byte[] iccData = profile.getData();
			int count = (iccData.length + ICC_CHUNK_SIZE - 1) / ICC_CHUNK_SIZE;
			if (count > 255) {
				System.err.println("[JPEGMetadata.embedIccProfile] Perfil ICC demasiado grande: " + iccData.length + " bytes");
				return false;
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + iccData.length + 64);
			out.write(jpeg, 0, 2);
			int pos = 2;

			// JFIF and EXIF segments stay first.
			while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xFF) == 0xFF
					&& ((jpeg[pos + 1] & 0xFF) == APP0 || (jpeg[pos + 1] & 0xFF) == APP1)) {
				int end = pos + 2 + readUnsignedShort(jpeg, pos + 2);
				if (end > jpeg.length) {
					return false;
				}
				out.write(jpeg, pos, end - pos);
				pos = end;
			}

			for (int i = 0; i < count; i++) {
				int offset = i * ICC_CHUNK_SIZE;
				int chunk = Math.min(ICC_CHUNK_SIZE, iccData.length - offset);
				int length = 2 + ICC_ID.length + 2 + chunk;
				out.write(0xFF);
				out.write(APP2);
				out.write(length >> 8);
				out.write(length & 0xFF);
				out.write(ICC_ID);
				out.write(i + 1);
				out.write(count);
				out.write(iccData, offset, chunk);
			}

			// The rest of the header, without the profile segments it had.
			while (pos < jpeg.length) {
				if ((jpeg[pos] & 0xFF) != 0xFF || pos + 1 >= jpeg.length) {
					break;
				}
				int marker = jpeg[pos + 1] & 0xFF;
				if (marker == 0xFF) {
					out.write(0xFF);
					pos++;
					continue;
				}
				if (marker == SOS || marker == EOI) {
					break;
				}
				if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) {
					out.write(jpeg, pos, 2);
					pos += 2;
					continue;
				}
				if (pos + 4 > jpeg.length) {
					break;
				}
				int end = pos + 2 + readUnsignedShort(jpeg, pos + 2);
				if (end > jpeg.length) {
					return false;
				}
				boolean oldProfile = marker == APP2 && startsWith(Arrays.copyOfRange(jpeg, pos + 4, end), ICC_ID);
				if (!oldProfile) {
					out.write(jpeg, pos, end - pos);
				}
				pos = end;
			}
			out.write(jpeg, pos, jpeg.length - pos);

			tmp = Files.createTempFile(path.toAbsolutePath().getParent(), "icc", ".tmp");
			Files.write(tmp, out.toByteArray());
			Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
			tmp = null;
			return true;

		} catch (Exception e) {
			System.err.println("[JPEGMetadata.embedIccProfile] " + jpegPath + ": " + e);
			return false;
		} finally {
			if (tmp != null) {
				try {
					Files.deleteIfExists(tmp);
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reads the orientation (IFD0 tag 0x0112) and the JPEG thumbnail (IFD1 tags 0x0201/0x0202) of
	 * an APP1 EXIF segment. A damaged segment is left unread.
	 */
	private void readExif(byte[] app1) {
		try {
			int base = EXIF_ID.length;
			boolean little = app1[base] == 'I' && app1[base + 1] == 'I';
			int ifd0 = readInt(app1, base + 4, little);
			int entries = readShort(app1, base + ifd0, little);
			for (int i = 0; i < entries; i++) {
				int entry = base + ifd0 + 2 + i * 12;
				if (readShort(app1, entry, little) == 0x0112) {
					switch (readShort(app1, entry + 8, little)) {
					case 3:
						m_orientation = ImageOrientation.DOWN;
						break;
					case 6:
						m_orientation = ImageOrientation.LEFT;
						break;
					case 8:
						m_orientation = ImageOrientation.RIGHT;
						break;
					default:
						m_orientation = ImageOrientation.NORMAL;
					}
				}
			}

			int ifd1 = readInt(app1, base + ifd0 + 2 + entries * 12, little);
			if (ifd1 <= 0) {
				return;
			}
			int thumbOffset = -1;
			int thumbLength = -1;
			int entries1 = readShort(app1, base + ifd1, little);
			for (int i = 0; i < entries1; i++) {
				int entry = base + ifd1 + 2 + i * 12;
				int tag = readShort(app1, entry, little);
				if (tag == 0x0201) {
					thumbOffset = readInt(app1, entry + 8, little);
				} else if (tag == 0x0202) {
					thumbLength = readInt(app1, entry + 8, little);
				}
			}
			if (thumbOffset > 0 && thumbLength > 0 && base + thumbOffset + thumbLength <= app1.length) {
				m_thumbnail = Arrays.copyOfRange(app1, base + thumbOffset, base + thumbOffset + thumbLength);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			System.err.println("[JPEGMetadata.readExif] Segmento EXIF dañado");
		}
	}

	/**
	 * Text of the profile's 'desc' tag (ICC v2 textDescription or v4 multiLocalizedUnicode), or
	 * null.
	 */
	private static String getDescription(ICC_Profile profile) {
		try {
			byte[] desc = profile.getData(ICC_Profile.icSigProfileDescriptionTag);
			if (desc == null || desc.length < 12) {
				return null;
			}
			String type = new String(desc, 0, 4, StandardCharsets.ISO_8859_1);
			if (type.equals("desc")) {
				int count = readInt(desc, 8, false);
				int length = Math.min(count, desc.length - 12);
				return new String(desc, 12, Math.max(length, 0), StandardCharsets.ISO_8859_1).trim();
			}
			if (type.equals("mluc") && desc.length >= 28) {
				// First record only.
				int length = readInt(desc, 20, false);
				int offset = readInt(desc, 24, false);
				if (offset + length <= desc.length) {
					return new String(desc, offset, length, StandardCharsets.UTF_16BE).trim();
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	private static boolean isSOF(int marker) {
		// C4 (DHT), C8 (JPG) and CC (DAC) share the range but are not frame headers.
		return marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC;
	}

	private static boolean startsWith(byte[] data, byte[] prefix) {
		if (data.length < prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	private static int readUnsignedShort(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static int readShort(byte[] data, int offset, boolean little) {
		if (little) {
			return ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
		}
		return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
	}

	private static int readInt(byte[] data, int offset, boolean little) {
		if (little) {
			return ((data[offset + 3] & 0xFF) << 24) | ((data[offset + 2] & 0xFF) << 16)
					| ((data[offset + 1] & 0xFF) << 8) | (data[offset] & 0xFF);
		}
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16)
				| ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
	}

}
