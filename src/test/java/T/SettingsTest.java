package T;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

/** The settings and the rules of layout that they choose. */
public
class SettingsTest
{
	final BookTest Run = new BookTest();

	@Before
	public
	void Start() throws Exception
	{
		Run.Start();
	}

	/** Paint the book and give its pixels, 0xRRGGBB. */
	int[]
	Paint(BS Book)
	{
		int Width = Book.getWidth(), Height = Book.getHeight();
		Image Screen = Image.createImage(Width, Height);
		// Calls paint directly into an image the size of the canvas, so pixels can be read without
		// the emulator screen.
		Book.paint(Screen.getGraphics());
		int[] Pixels = new int[Width * Height];
		Screen.getRGB(Pixels, 0, Width, 0, 0, Width, Height);
		for (int K = 0; K < Pixels.length; ++K)
			Pixels[K] &= 0xFFFFFF;
		return Pixels;
	}

	/** The settings form's item N. */
	Object
	Item(int N)
	{
		return ((Form) Run.Access.getCurrent()).get(N);
	}

	@Test
	public
	void SettingsShowInNextChapter() throws Exception
	{
		Run.Do("Настройки");
		// The defaults are black text on a white background.
		assertEquals("000000", ((TextField) Item(5)).getString());
		assertEquals("FFFFFF", ((TextField) Item(6)).getString());
		((ChoiceGroup) Item(0)).setSelectedIndex(3, true);
		((ChoiceGroup) Item(1)).setSelectedIndex(1, true);
		((ChoiceGroup) Item(2)).setSelectedIndex(0, true);
		((TextField) Item(5)).setString("FF0000");
		((TextField) Item(6)).setString("0000FF");
		Run.Do("Назад");
		BS Book = Run.Open(2);
		// Row is the height of the system bold large font that the chosen settings are expected to
		// give.
		int Row = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE).getHeight(),
			Width = Book.getWidth(), Text = Width - Book.Lines.size() * Row, Red = 0;
		// When turned, width and height swap, so Rows comes from the width.
		assertEquals(Width / Row, Book.Rows);
		// Turned +90°, the rows stand as columns from the right edge.
		int[] Pixels = Paint(Book);
		for (int K = 0; K < Pixels.length; ++K)
			if (K % Width < Text)
				assertEquals(0xFF, Pixels[K]);
			else if (Pixels[K] == 0xFF0000)
				++Red;
		assertTrue(Red > 0);
		Run.Do("Назад");
		Run.Do("Настройки");
		// The text colour is kept; then "XYZ" must leave the background at its last valid value,
		// 0xFF.
		assertEquals("FF0000", ((TextField) Item(5)).getString());
		((TextField) Item(5)).setString("00FF00");
		((TextField) Item(6)).setString("XYZ");
		Run.Do("Назад");
		assertEquals(0xFF00, I.colorText);
		assertEquals(0xFF, I.colorBackground);
	}

	@Test
	public
	void JustifiesLinesThatDoNotEndParagraph() throws Exception
	{
		// 0x80 turns justification on, and Choice 2 gives the medium system font.
		I.settingsFlags = (byte) 0x82;
		I.colorText = 0;
		I.colorBackground = 0xFFFFFF;
		BS Book = Run.Open(1);
		Font F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		int Width = Book.getWidth(), Stretched = 0;
		int[] Pixels = Paint(Book);
		for (int R = 0; R < Book.Rows; ++R)
		{
			String Line = ((String) Book.Lines.elementAt(R)).trim();
			int Right = 0;
			// Finds the rightmost non-white pixel in row R's band of pixels.
			for (int K = R * F.getHeight() * Width; K < (R + 1) * F.getHeight() * Width; ++K)
				if (Pixels[K] != 0xFFFFFF)
					Right = Math.max(Right, K % Width);
			if (Line.indexOf(' ') < 0)
				continue;
			// A line that ends a paragraph is drawn at its natural width; a line that does not
			// must reach the right edge, and a line narrower than Width - 4 that still reaches it
			// counts as stretched.
			if (Book.Lines.elementAt(R).toString().endsWith("\n"))
				assertTrue(Line, Right <= F.stringWidth(Line) + 1);
			else if (F.stringWidth(Line) < Width - 4 && Right >= Width - 3)
				++Stretched;
			else
				assertTrue(Line, Right >= Width - 3);
		}
		assertTrue(Stretched > 0);
	}

	@Test
	public
	void HyphenatesBySyllablesOrCutsLongWords() throws Exception
	{
		// Medium, plain and unturned, with hyphenation by syllables; chapter 9 is loaded through
		// ShowBook directly.
		I.settingsFlags = 2;
		I.hyphenMode = 1;
		BS Book = Run.Open(0);
		Book.ShowBook("9");
		int Breaks = 0;
		for (int K = 0; K + 1 < Book.Lines.size(); ++K)
		{
			// Head is the word part before the final character ('-' or '\n'), and Tail is the
			// first word of the next line, checked against CanBreak's rules in lower case.
			String Line = (String) Book.Lines.elementAt(K),
				Head = Line.substring(Line.lastIndexOf(' ') + 1, Line.length() - 1),
				Tail = ((String) Book.Lines.elementAt(K + 1)).split("[ \n]")[0];
			if (Line.endsWith("-") && ++Breaks > 0)
				assertTrue(Line + Tail, Head.length() > 1 && Tail.length() > 1 &&
					Head.matches(".*[аеёиоуыэюя].*") && Tail.matches(".*[аеёиоуыэюя].*") &&
					"ьъй".indexOf(Tail.charAt(0)) < 0);
		}
		assertTrue(Breaks > 0);
		I.hyphenMode = 0;
		Book.ShowBook("9");
		Font F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		String Cut = "";
		for (int K = 0; K < Book.Lines.size(); ++K)
		{
			String Line = (String) Book.Lines.elementAt(K);
			assertFalse(Line.endsWith("-"));
			assertTrue(F.stringWidth(Line.trim()) <= Book.getWidth());
			// With hyphenation off, a word too long for a line is cut without '-', so the pieces
			// starting with "сверх" must not end a paragraph.
			Cut += Line.startsWith("сверх") ? Line : "";
		}
		assertTrue(Cut.length() > 5 && !Cut.endsWith("\n"));
	}
}
