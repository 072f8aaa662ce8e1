/*
 * Writes USoccer's data files into the jar's classes: /main.tmr, /Lang0.tmr,
 * /Lang1.tmr, the four formations (/442.tmr ...) and /match.tmr, in the order
 * that TournamentCanvas.loadStage and loadLanguage read them. The art is a
 * placeholder: plain shapes in flat colours, and a glyph sheet drawn from a
 * font the JDK has. The texts come from Lang0.txt and Lang1.txt beside this.
 * Run by the build: java MakeData.java <this folder> <classes folder>
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MakeData {

	// full screen of MicroEmulator's default phone
	static final int SCREEN_W = 176, SCREEN_H = 220;
	// pitch in pixels, its lines, and the goal mouth (TournamentCanvas' constants)
	static final int PITCH_W = 624, PITCH_H = 720, LINE = 40, POST_LEFT = 266, POST_RIGHT = 358;

	// per team: kit group, attack, midfield, defence, formation (0 442, 1 433,
	// 2 343, 3 451), shirt, shorts, second shirt, second shorts, flag stripes
	// (H horizontal or V vertical); the order is that of the team names
	static final String[] TEAMS = {
		"0 4 4 3 0 75aadb 141414 1e2a6e 1e2a6e H75aadb,ffffff,75aadb", // Argentina
		"1 5 4 3 1 fadc00 003caa 003caa ffffff V009c3b,fedf00,009c3b", // Brazil
		"2 4 3 4 0 f0f0f0 141e50 c8141e f0f0f0 Vffffff,cf081f,ffffff", // England
		"3 4 4 4 1 14288c f0f0f0 f0f0f0 14288c V0055a4,ffffff,ef4135", // France
		"2 4 4 4 0 f0f0f0 141414 006e3c f0f0f0 H000000,dd0000,ffce00", // Germany
		"3 3 4 5 0 005abe f0f0f0 f0f0f0 005abe V009246,ffffff,ce2b37", // Italy
		"4 4 4 3 1 ff7800 f0f0f0 141e5a ff7800 Hae1c28,ffffff,21468b", // Netherlands
		"5 4 5 3 1 c80014 141e5a f0f0f0 141e5a Haa151b,f1bf00,aa151b", // Spain
		"5 4 4 3 1 96001e 006432 f0f0f0 96001e V006600,ff0000,ff0000", // Portugal
		"0 3 3 4 0 64aae6 141414 f0f0f0 141414 Hffffff,0038a8,ffffff", // Uruguay
		"6 3 3 3 3 006e3c f0f0f0 f0f0f0 141414 V006847,ffffff,ce1126", // Mexico
		"2 3 3 3 0 f0f0f0 141e5a 141e5a f0f0f0 Hb22234,ffffff,3c3b6e", // USA
		"3 3 4 3 3 0a1e78 f0f0f0 f0f0f0 0a1e78 Hffffff,bc002d,ffffff", // Japan
		"6 3 2 2 2 008c46 f0f0f0 f0f0f0 008c46 V008751,ffffff,008751", // Nigeria
		"1 2 3 3 0 ffd200 0050a0 0050a0 ffd200 H006aa7,fecc00,006aa7", // Sweden
		"5 3 4 3 3 dc1e28 f0f0f0 141e5a 141e5a Hff0000,ffffff,171796" // Croatia
	};

	// outfield players' lines of each formation, defence first: x positions
	static final int[][][] FORMATIONS = {
		{ { 130, 250, 374, 494 }, { 130, 250, 374, 494 }, { 250, 374 } },
		{ { 130, 250, 374, 494 }, { 180, 312, 444 }, { 150, 312, 474 } },
		{ { 180, 312, 444 }, { 130, 250, 374, 494 }, { 150, 312, 474 } },
		{ { 130, 250, 374, 494 }, { 110, 211, 312, 413, 514 }, { 312 } } };
	static final String[] FORMATION_FILES = { "442", "433", "343", "451" };
	// y of the defence, midfield and attack with the ball in the centre
	static final int[] LINE_Y = { 540, 420, 300 };

	static File outDir;

	public static void main(String[] args) throws IOException {
		File src = new File(args[0]);
		outDir = new File(args[1]);
		outDir.mkdirs();
		for (int lang = 0; lang < 2; lang++) {
			writeLanguage(new File(src, "Lang" + lang + ".txt"), "Lang" + lang + ".tmr");
		}
		writeMain();
		for (int f = 0; f < FORMATIONS.length; f++) {
			writeFormation(FORMATIONS[f], FORMATION_FILES[f] + ".tmr");
		}
		writeMatch();
	}

	// ---- the .tmr encoding read by ResourceLoader

	static class Tmr extends DataOutputStream {
		Tmr(String name) throws IOException {
			super(new FileOutputStream(new File(outDir, name)));
		}

		void bytes(byte[] b) throws IOException {
			writeInt(b.length);
			write(b);
		}

		void picture(BufferedImage image) throws IOException {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			bytes(png.toByteArray());
		}

		// readInts, readShorts and readSmallBytes all read a count and ints
		void ints(int[] values) throws IOException {
			writeShort(values.length);
			for (int v : values) {
				writeInt(v);
			}
		}

		void strings(List<String> values) throws IOException {
			writeShort(values.size());
			for (String s : values) {
				writeUTF(s);
			}
		}
	}

	// ---- texts: four sections of one string a line

	static void writeLanguage(File text, String name) throws IOException {
		Map<String, List<String>> sections = new HashMap<>();
		List<String> section = null;
		for (String line : Files.readAllLines(text.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			if (line.startsWith("[")) {
				section = new ArrayList<>();
				sections.put(line, section);
			} else if (line.length() > 1 && line.startsWith("\"") && line.endsWith("\"")) {
				section.add(line.substring(1, line.length() - 1));
			} else {
				section.add(line);
			}
		}
		if (sections.get("[menu]").size() != 60 || sections.get("[teams]").size() != TEAMS.length) {
			throw new IOException(text + ": 60 menu texts and " + TEAMS.length + " team names wanted");
		}
		try (Tmr tmr = new Tmr(name)) {
			for (String s : new String[] { "[menu]", "[credits]", "[help]", "[teams]" }) {
				tmr.strings(sections.get(s));
			}
		}
	}

	// ---- /main.tmr

	static void writeMain() throws IOException {
		try (Tmr tmr = new Tmr("main.tmr")) {
			tmr.picture(titleScreen());
			tmr.picture(nameplate(150, 36, 0x1e3c78));
			tmr.picture(nameplate(140, 50, 0x000000));
			tmr.ints(new int[] { 2 });

			int[] colors = new int[TEAMS.length * 12];
			int[] formations = new int[TEAMS.length];
			int[] stats = new int[TEAMS.length * 4];
			for (int t = 0; t < TEAMS.length; t++) {
				String[] f = TEAMS[t].split(" ");
				for (int i = 0; i < 4; i++) {
					stats[t * 4 + i] = Integer.parseInt(f[i]);
					Color c = new Color(Integer.parseInt(f[5 + i], 16));
					colors[t * 12 + i * 3] = c.getRed();
					colors[t * 12 + i * 3 + 1] = c.getGreen();
					colors[t * 12 + i * 3 + 2] = c.getBlue();
				}
				formations[t] = Integer.parseInt(f[4]);
			}
			tmr.ints(colors);
			tmr.ints(formations);
			tmr.ints(stats);

			tmr.bytes(silentMidi());
			tmr.bytes(silentAmr());
			tmr.bytes(silentMidi());

			// menu buttons: plain, under the cursor, and the same highlighted
			tmr.picture(plate(120, 18, 0x1e3c78, 0xc8d2f0));
			tmr.picture(plate(120, 18, 0xd28c14, 0xfff0b4));
			tmr.picture(plate(120, 18, 0x1e6432, 0xc8f0d2));
			tmr.picture(plate(120, 18, 0x3ca03c, 0xfff0b4));
			for (int i = 0; i < 5; i++) {
				tmr.picture(panelPiece(i));
			}
			int[] statColors = { 0xdc3232, 0xf0c828, 0x3278dc, 0x32b450 };
			for (int i = 0; i < 4; i++) {
				BufferedImage icon = picture(7, 7);
				Graphics2D g = icon.createGraphics();
				g.setColor(new Color(statColors[i]));
				g.fillOval(0, 0, 7, 7);
				tmr.picture(icon);
			}
			tmr.picture(plate(150, 18, 0x641e1e, 0xf0c8c8));
			tmr.picture(plate(66, 16, 0x282828, 0xc8c8c8));
			tmr.picture(plate(66, 16, 0x282828, 0xc8c8c8));
			tmr.picture(softKeyIcons());
			tmr.picture(plate(66, 16, 0x000000, 0xc8c8c8));

			writeFont(tmr);
			for (String team : TEAMS) {
				tmr.picture(flag(team.substring(team.lastIndexOf(' ') + 1)));
			}
			writePitch(tmr);
		}
	}

	static BufferedImage picture(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static BufferedImage plate(int w, int h, int fill, int border) {
		BufferedImage image = picture(w, h);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(fill));
		g.fillRoundRect(0, 0, w, h, 8, 8);
		g.setColor(new Color(border));
		g.drawRoundRect(0, 0, w - 1, h - 1, 8, 8);
		return image;
	}

	// the game's name on a plate: menu banner and splash logo
	static BufferedImage nameplate(int w, int h, int fill) {
		BufferedImage image = plate(w, h, fill, 0xffffff);
		Graphics2D g = image.createGraphics();
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, h / 2));
		FontMetrics fm = g.getFontMetrics();
		g.setFont(g.getFont().deriveFont(Math.min(h / 2f, h / 2f * (w - 12) / fm.stringWidth("USoccer"))));
		fm = g.getFontMetrics();
		g.setColor(new Color(0xffd200));
		g.drawString("USoccer", (w - fm.stringWidth("USoccer")) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
		return image;
	}

	static BufferedImage titleScreen() {
		BufferedImage image = picture(SCREEN_W, SCREEN_H);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x2d8c32));
		g.fillRect(0, 0, SCREEN_W, SCREEN_H);
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2));
		g.drawRect(10, 10, SCREEN_W - 20, SCREEN_H - 20);
		g.drawLine(10, SCREEN_H / 2, SCREEN_W - 10, SCREEN_H / 2);
		g.drawOval(SCREEN_W / 2 - 30, SCREEN_H / 2 - 30, 60, 60);
		g.drawImage(nameplate(140, 50, 0x1e3c78), 18, 30, null);
		return image;
	}

	// drawPanel's pieces: top corner, side, bottom corner, bottom edge, fill
	static BufferedImage panelPiece(int piece) {
		BufferedImage image = picture(8, 8);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(0x142850));
		g.fillRect(0, 0, 8, 8);
		g.setColor(new Color(0xc8d2f0));
		if (piece == 0 || piece == 1 || piece == 2) {
			g.fillRect(0, 0, 2, 8);
		}
		if (piece == 0) {
			g.fillRect(0, 0, 8, 2);
		}
		if (piece == 2 || piece == 3) {
			g.fillRect(0, 6, 8, 2);
		}
		return image;
	}

	// 2 x 4 cells of 16 x 16: the match draws the pause key (right, last row)
	// and the skip key (left, second row)
	static BufferedImage softKeyIcons() {
		BufferedImage image = picture(32, 64);
		Graphics2D g = image.createGraphics();
		for (int cell = 0; cell < 8; cell++) {
			int x = cell % 2 * 16, y = cell / 2 * 16;
			g.setColor(new Color(0x282828));
			g.fillOval(x, y, 15, 15);
			g.setColor(Color.WHITE);
			if (cell == 7) {
				g.fillRect(x + 4, y + 4, 3, 8);
				g.fillRect(x + 9, y + 4, 3, 8);
			} else if (cell == 2) {
				g.fillPolygon(new int[] { x + 4, x + 12, x + 4 }, new int[] { y + 3, y + 8, y + 13 }, 3);
			}
		}
		return image;
	}

	static BufferedImage flag(String stripes) {
		BufferedImage image = picture(14, 10);
		Graphics2D g = image.createGraphics();
		String[] colors = stripes.substring(1).split(",");
		for (int i = 0; i < colors.length; i++) {
			g.setColor(new Color(Integer.parseInt(colors[i], 16)));
			if (stripes.charAt(0) == 'H') {
				g.fillRect(0, i * 10 / colors.length, 14, 10 / colors.length + 1);
			} else {
				g.fillRect(i * 14 / colors.length, 0, 14 / colors.length + 1, 10);
			}
		}
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, 13, 9);
		return image;
	}

	// an empty song of two beats, as MIDI and as AMR frames without data
	static byte[] silentMidi() {
		return new byte[] { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
				'M', 'T', 'r', 'k', 0, 0, 0, 5, (byte) 0x81, 0x40, (byte) 0xff, 0x2f, 0 };
	}

	static byte[] silentAmr() {
		byte[] amr = "#!AMR\n..........".getBytes(StandardCharsets.US_ASCII);
		for (int i = 6; i < amr.length; i++) {
			amr[i] = 0x7c;
		}
		return amr;
	}

	// glyph sheet: printable ASCII in rows, white with a black outline; then
	// the rows' characters and [count, rows, y of row 0, line height - 1,
	// right edge of each character]
	static void writeFont(Tmr tmr) throws IOException {
		Font font = new Font(Font.SANS_SERIF, Font.BOLD, 10);
		FontMetrics fm = picture(1, 1).createGraphics().getFontMetrics(font);
		int lineHeight = fm.getAscent() + fm.getDescent() + 2;
		List<String> rows = new ArrayList<>();
		List<Integer> edges = new ArrayList<>();
		StringBuilder row = new StringBuilder();
		int x = 0;
		for (char c = ' '; c <= '~'; c++) {
			int w = fm.charWidth(c) + 1;
			if (x + w > 128) {
				rows.add(row.toString());
				row.setLength(0);
				x = 0;
			}
			row.append(c);
			x += w;
			edges.add(x - 1);
		}
		rows.add(row.toString());

		BufferedImage sheet = picture(128, rows.size() * lineHeight);
		Graphics2D g = sheet.createGraphics();
		g.setFont(font);
		int[] indices = new int[4 + edges.size()];
		indices[0] = edges.size();
		indices[1] = rows.size();
		indices[3] = lineHeight - 1;
		int e = 0;
		for (int r = 0; r < rows.size(); r++) {
			int left = 0;
			for (char c : rows.get(r).toCharArray()) {
				int right = edges.get(e);
				indices[4 + e++] = right;
				g.setClip(left, r * lineHeight, right + 1 - left, lineHeight);
				int baseline = r * lineHeight + 1 + fm.getAscent();
				g.setColor(Color.BLACK);
				for (int d = 0; d < 9; d++) {
					g.drawString("" + c, left + d % 3, baseline + d / 3 - 1);
				}
				g.setColor(Color.WHITE);
				g.drawString("" + c, left + 1, baseline);
				left = right + 1;
			}
		}
		tmr.picture(sheet);
		tmr.strings(rows);
		tmr.ints(indices);
	}

	// the pitch as 16 x 16 tiles: the tile sheet, an int the game skips, then
	// the map (width and height in tiles, one tile index a cell)
	static void writePitch(Tmr tmr) throws IOException {
		BufferedImage pitch = picture(PITCH_W, PITCH_H);
		Graphics2D g = pitch.createGraphics();
		for (int y = 0; y < PITCH_H; y += 48) {
			g.setColor(new Color(y / 48 % 2 == 0 ? 0x2d8c32 : 0x37963c));
			g.fillRect(0, y, PITCH_W, 48);
		}
		g.setColor(Color.WHITE);
		g.setStroke(new BasicStroke(2));
		int right = PITCH_W - LINE, bottom = PITCH_H - LINE, mid = PITCH_W / 2;
		g.drawRect(LINE, LINE, right - LINE, bottom - LINE);
		g.drawLine(LINE, PITCH_H / 2, right, PITCH_H / 2);
		g.drawOval(mid - 60, PITCH_H / 2 - 60, 120, 120);
		g.fillOval(mid - 3, PITCH_H / 2 - 3, 6, 6);
		for (int end = 0; end < 2; end++) {
			int line = end == 0 ? LINE : bottom, dir = end == 0 ? 1 : -1;
			g.drawRect(170, Math.min(line, line + dir * 95), 284, 95);
			g.drawRect(230, Math.min(line, line + dir * 35), 164, 35);
			g.fillOval(mid - 2, line + dir * 70 - 2, 4, 4);
		}
		// the far goal; the near one is a sprite drawn over the players
		g.drawLine(POST_LEFT, LINE - 20, POST_RIGHT, LINE - 20);
		g.drawLine(POST_LEFT, LINE - 20, POST_LEFT, LINE);
		g.drawLine(POST_RIGHT, LINE - 20, POST_RIGHT, LINE);

		List<int[]> tiles = new ArrayList<>();
		Map<IntBuffer, Integer> index = new HashMap<>();
		int cols = PITCH_W / 16, rows = PITCH_H / 16;
		byte[] map = new byte[cols * rows];
		for (int ty = 0; ty < rows; ty++) {
			for (int tx = 0; tx < cols; tx++) {
				int[] tile = pitch.getRGB(tx * 16, ty * 16, 16, 16, null, 0, 16);
				Integer t = index.get(IntBuffer.wrap(tile));
				if (t == null) {
					t = tiles.size();
					index.put(IntBuffer.wrap(tile), t);
					tiles.add(tile);
				}
				map[tx + ty * cols] = (byte) (int) t;
			}
		}
		if (tiles.size() > 256) {
			throw new IOException(tiles.size() + " tiles, the map holds 256");
		}
		BufferedImage sheet = picture(256, (tiles.size() + 15) / 16 * 16);
		for (int t = 0; t < tiles.size(); t++) {
			sheet.setRGB(t % 16 * 16, t / 16 * 16, 16, 16, tiles.get(t), 0, 16);
		}
		tmr.picture(sheet);
		tmr.writeInt(0);
		tmr.writeByte(cols);
		tmr.writeByte(rows);
		tmr.write(map);
	}

	// ---- formations: 880 values, (x, y) pairs of the 10 outfield players of
	// a team that defends the goal at y = 720

	static void writeFormation(int[][] lines, String name) throws IOException {
		int[][] base = new int[10][2];
		int p = 0;
		for (int line = 0; line < 3; line++) {
			for (int x : lines[line]) {
				base[p][0] = x;
				base[p++][1] = LINE_Y[line];
			}
		}
		int[] values = new int[880];
		int v = 0;
		// ball loose, the other team on the ball, the own team on the ball:
		// each for the ball in one of 12 zones (3 columns of 208, 4 rows of 180)
		for (int shift : new int[] { 0, 60, -60 }) {
			for (int zone = 0; zone < 12; zone++) {
				int bx = zone % 3 * 208 + 104, by = zone / 3 * 180 + 90;
				for (int[] b : base) {
					values[v++] = clamp(b[0] + (bx - PITCH_W / 2) * 35 / 100, LINE + 8, PITCH_W - LINE - 8);
					values[v++] = clamp(b[1] + (by - PITCH_H / 2) * 55 / 100 + shift, LINE + 8, PITCH_H - LINE - 8);
				}
			}
		}
		// kick-off: the team that kicks off (its first forward at the ball),
		// then the other team, outside the centre circle
		int forward = lines[0].length + lines[1].length;
		for (int kickoff = 0; kickoff < 2; kickoff++) {
			for (int i = 0; i < 10; i++) {
				values[v++] = base[i][0];
				values[v++] = Math.min(base[i][1] + (kickoff == 0 ? 80 : 130), PITCH_H - LINE - 8);
			}
			if (kickoff == 0) {
				values[v - 20 + forward * 2] = PITCH_W / 2;
				values[v - 20 + forward * 2 + 1] = PITCH_H / 2 + 4;
			}
		}
		// corners: the attackers (a corner on their left, then on their right,
		// its taker at the flag) and the defenders in their box
		int rightTaker = lines[0].length == 3 ? 2 : 3;
		for (int corner = 0; corner < 2; corner++) {
			for (int i = 0; i < 10; i++) {
				if (i == (corner == 0 ? 0 : rightTaker)) {
					values[v++] = corner == 0 ? LINE + 4 : PITCH_W - LINE - 4;
					values[v++] = LINE + 4;
				} else if (i < lines[0].length) {
					values[v++] = base[i][0];
					values[v++] = 330;
				} else {
					values[v++] = 200 + (i * 53) % 224;
					values[v++] = 80 + (i * 37) % 80;
				}
			}
			for (int i = 0; i < 10; i++) {
				values[v++] = 190 + (i * 61) % 244;
				values[v++] = i == 9 ? PITCH_H / 2 : 560 + (i * 29) % 100;
			}
		}
		// goal kicks and penalties: the other team's, then the own team's
		for (int own = 0; own < 2; own++) {
			for (int[] b : base) {
				values[v++] = b[0];
				values[v++] = 300 + (b[1] - 300) / 2 + own * 20;
			}
		}
		try (Tmr tmr = new Tmr(name)) {
			tmr.ints(values);
		}
	}

	static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	// ---- /match.tmr: 32 player frames (8 standing, 16 running, 8 tackling,
	// one for each direction), the ball twice, its shadow and the near goal

	// direction steps as TournamentCanvas.setDirection: 0 down, then clockwise
	static final int[] DIR_X = { 0, -1, -1, -1, 0, 1, 1, 1 };
	static final int[] DIR_Y = { 1, 1, 0, -1, -1, -1, 0, 1 };
	// recolorSprite tints bluish pixels with the shirt colour and those with
	// red equal to blue and little green with the shorts colour
	static final Color SHIRT = new Color(0x0000ff), SHIRT_SHADE = new Color(0x0000b4),
			SHORTS = new Color(0xff00ff), SKIN = new Color(0xe6b48c), HAIR = new Color(0x32190a),
			SOCKS = Color.WHITE, BOOTS = new Color(0x101010);

	static void writeMatch() throws IOException {
		try (Tmr tmr = new Tmr("match.tmr")) {
			for (int dir = 0; dir < 8; dir++) {
				tmr.picture(player(dir, 0));
			}
			for (int dir = 0; dir < 8; dir++) {
				tmr.picture(player(dir, 1));
				tmr.picture(player(dir, 2));
			}
			for (int dir = 0; dir < 8; dir++) {
				tmr.picture(player(dir, 3));
			}
			for (int frame = 0; frame < 2; frame++) {
				BufferedImage ball = picture(6, 6);
				Graphics2D g = ball.createGraphics();
				g.setColor(Color.WHITE);
				g.fillOval(0, 0, 6, 6);
				g.setColor(Color.BLACK);
				g.fillRect(1 + frame * 2, 2, 2, 2);
				tmr.picture(ball);
			}
			BufferedImage shadow = picture(6, 3);
			Graphics2D g = shadow.createGraphics();
			g.setColor(new Color(0, 0, 0, 100));
			g.fillOval(0, 0, 6, 3);
			tmr.picture(shadow);
			tmr.picture(goal());
		}
	}

	// pose 0 standing, 1 and 2 running, 3 sliding
	static BufferedImage player(int dir, int pose) {
		BufferedImage image = picture(16, 16);
		Graphics2D g = image.createGraphics();
		if (pose == 3) {
			boolean left = DIR_X[dir] < 0;
			fill(g, HAIR, left ? 1 : 11, 8, 4, 4);
			fill(g, SHIRT, 5, 8, 6, 4);
			fill(g, SHORTS, left ? 10 : 3, 8, 3, 4);
			fill(g, SOCKS, left ? 13 : 1, 9, 2, 2);
			return image;
		}
		fill(g, HAIR, 6, 0, 4, 4);
		if (DIR_Y[dir] >= 0) {
			int face = DIR_X[dir] < 0 ? 6 : DIR_X[dir] > 0 ? 8 : 6;
			fill(g, SKIN, face, 1, DIR_X[dir] == 0 ? 4 : 2, 3);
		}
		fill(g, SHIRT, 5, 4, 6, 6);
		fill(g, SHIRT_SHADE, 4, 5, 1, 4);
		fill(g, SHIRT_SHADE, 11, 5, 1, 4);
		fill(g, SHORTS, 5, 10, 6, 2);
		int spread = pose == 1 ? 1 : pose == 2 ? -1 : 0;
		fill(g, SKIN, 6 - spread, 12, 1, 2);
		fill(g, SKIN, 9 + spread, 12, 1, 2);
		fill(g, SOCKS, 6 - spread, 14, 1, 1);
		fill(g, SOCKS, 9 + spread, 14, 1, 1);
		fill(g, BOOTS, 6 - spread, 15, 1, 1);
		fill(g, BOOTS, 9 + spread, 15, 1, 1);
		return image;
	}

	static void fill(Graphics2D g, Color c, int x, int y, int w, int h) {
		g.setColor(c);
		g.fillRect(x, y, w, h);
	}

	// centred on the near goal line: posts at x 18 and 110, the goal line at
	// y 28; drawCursor draws x 15-113, y 6-49 again over the players
	static BufferedImage goal() {
		BufferedImage image = picture(128, 56);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(255, 255, 255, 110));
		for (int x = 20; x < 110; x += 6) {
			g.drawLine(x, 14, x, 46);
		}
		for (int y = 16; y < 48; y += 6) {
			g.drawLine(19, y, 109, y);
		}
		g.setColor(Color.WHITE);
		g.fillRect(17, 12, 3, 17);
		g.fillRect(109, 12, 3, 17);
		g.fillRect(17, 12, 95, 3);
		g.fillRect(17, 46, 95, 2);
		return image;
	}
}
