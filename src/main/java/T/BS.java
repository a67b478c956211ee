package T;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The book screen: shows one chapter of the book. */
public
class BS extends Canvas implements CommandListener, Runnable
{
	/** Nonzero while autoscroll runs; each run has its own value. */
	public int autoScroll;
	/** Zero-based number of the chapter shown. */
	public int chapter;

	private final ML Midlet;
	private String Text;
	/**
	 * Time is the autoscroll step in ms. Runs counts autoscroll starts. Prefix holds KEY_STAR or
	 * KEY_POUND while a digit is awaited, and is 0 otherwise.
	 */
	private int Size, Time = 10000, Runs, Prefix;
	private Font TextFont;
	private Image Turned;
	/** Laid-out lines; a line that ends a paragraph ends with '\n'. */
	Vector Lines;
	/** Offset in Text where each line starts. */
	private int[] Starts;
	/**
	 * Top is the index of the first line shown. Rows is how many lines fit on a page, and is at
	 * least 1.
	 */
	int Top, Rows;
	/** Bookmarks 1..9: (chapter + 1) << 16 | offset, 0 when not set. */
	private final int[] Marks = new int[10];

	/** Keep the MIDlet; the screen is filled by ShowBook. */
	public
	BS(ML Midlet)
	{
		this.Midlet = Midlet;
	}

	/**
	 * Read a chapter resource whole.
	 * @param Name Resource name, such as "/1".
	 * @return Its bytes.
	 */
	private
	byte[] Read(String Name) throws IOException
	{
		InputStream In = getClass().getResourceAsStream(Name);
		if (In == null)
			throw new IOException(Name);
		ByteArrayOutputStream Out = new ByteArrayOutputStream();
		for (int B; (B = In.read()) >= 0; )
			Out.write(B);
		In.close();
		return Out.toByteArray();
	}

	/**
	 * Read a chapter's title, its first line.
	 * @param Name Resource name, such as "/1".
	 * @return The title; throws when there is no such chapter.
	 */
	public
	String ReadTitle(String Name) throws IOException
	{
		String Title = new String(Read(Name), "UTF-8");
		int End = Title.indexOf('\n');
		return End < 0 ? Title : Title.substring(0, End);
	}

	/**
	 * Lay a chapter out for the screen and show it from its start.
	 * @param Name Chapter number, from 1.
	 */
	public
	void ShowBook(String Name)
	{
		// The chapter number is set before reading, so a missing resource still leaves it
		// numbered. Name must be digits, or parseInt throws.
		chapter = Integer.parseInt(Name) - 1;
		try
		{
			byte[] Data = Read("/" + Name);
			Size = Data.length;
			Text = new String(Data, "UTF-8");
		}
		catch (IOException E)
		{
			// On a read failure, the message is laid out and shown in place of the chapter.
			Text = ML.Text(9) + E.getMessage();
		}
		// Bits 0-1 choose the font (0 proportional small, 1 system small, 2 system medium, 3
		// system large), bit 2 makes it bold, and bits 3-4 turn the page.
		int Flags = I.settingsFlags, Choice = Flags & 3, Turn = (Flags >> 3) & 3;
		TextFont = Font.getFont(Choice == 0 ? Font.FACE_PROPORTIONAL : Font.FACE_SYSTEM,
			(Flags & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
			Choice < 2 ? Font.SIZE_SMALL : Choice == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		int Width = getWidth(), Height = getHeight();
		Turned = null;
		// A turned page is laid out across the screen's height and drawn off screen, and paint
		// rotates it into place.
		if (Turn != 0)
		{
			Width = Height;
			Height = getWidth();
			Turned = Image.createImage(Width, Height);
		}
		// At least one row, so paging always moves and Time / Rows never divides by zero.
		Rows = Math.max(1, Height / TextFont.getHeight());
		Layout(Width);
		Top = 0;
		Display.getDisplay(Midlet).setCurrent(this);
		repaint();
	}

	/**
	 * Break the text into lines no wider than Width: at spaces, by syllables when hyphenMode is
	 * 1, and cutting a word longer than a line.
	 */
	private
	void Layout(int Width)
	{
		int Length = Text.length(), P = 0;
		Lines = new Vector();
		// Every line takes at least one character, so there are never more lines than Length.
		Starts = new int[Length + 1];
		while (P < Length)
		{
			int End = Text.indexOf('\n', P);
			if (End < 0)
				End = Length;
			// Fit is where the whole words that fit end, Word where the next word ends.
			int Fit = P, Word = P;
			while (Fit < End)
			{
				// The search starts past Fit so the space ending the last word is skipped. A space
				// beyond End belongs to the next paragraph.
				Word = Text.indexOf(' ', Fit + 1);
				if (Word < 0 || Word > End)
					Word = End;
				// Width is measured from the line start, so the spaces between words count.
				if (TextFont.substringWidth(Text, P, Word - P) > Width)
					break;
				Fit = Word;
			}
			Starts[Lines.size()] = P;
			// The rest of the paragraph fits, so the line keeps the '\n' marker and P skips the
			// newline.
			if (Fit == End)
			{
				Lines.addElement(Text.substring(P, End) + "\n");
				P = End + 1;
			}
			else
			{
				// From is the first letter of the word that did not fit. K walks back from its end
				// to find a break point.
				int From = Fit == P ? P : Fit + 1, K = Word - 1;
				while (I.hyphenMode == 1 && K > From && !(CanBreak(From, K, Word) &&
					TextFont.stringWidth(Text.substring(P, K) + "-") <= Width))
					--K;
				// Failing a syllable break, a line holding no whole word is cut by width.
				// Otherwise it ends at the last whole word.
				if (I.hyphenMode == 1 && K > From)
					Lines.addElement(Text.substring(P, K) + "-");
				else if (Fit == P)
				{
					// At least one character stays on the line, so layout advances even when one
					// character is wider than the line.
					for (K = Word - 1; K > P + 1 &&
						TextFont.substringWidth(Text, P, K - P) > Width; --K)
						;
					Lines.addElement(Text.substring(P, K));
				}
				else
					Lines.addElement(Text.substring(P, K = Fit));
				P = K;
			}
			// Spaces at a line break are dropped, so Starts points at the next line's first
			// visible character.
			while (P < Length && Text.charAt(P) == ' ')
				++P;
		}
	}

	/**
	 * May the word [From, To) break at At by syllables: both parts hold a vowel and two letters,
	 * and the second does not start with ь, ъ or й.
	 */
	private
	boolean CanBreak(int From, int At, int To)
	{
		return Count(From, At, true) > 0 && Count(At, To, true) > 0 &&
			Count(From, At, false) > 1 && Count(At, To, false) > 1 &&
			"ЬЪЙ".indexOf(CharUpperCase(Text.charAt(At))) < 0;
	}

	/** Count the vowels, or the letters, in Text [From, To). */
	private
	int Count(int From, int To, boolean Vowels)
	{
		int N = 0;
		while (From < To)
		{
			char C = CharUpperCase(Text.charAt(From++));
			if (Vowels ? "AEIOUYАЕЁИОУЫЭЮЯ".indexOf(C) >= 0 :
				C >= 'A' && C <= 'Z' || C >= 'Ё' && C <= 'Я')
				++N;
		}
		return N;
	}

	/**
	 * Upper-case a Latin or Cyrillic letter the same way on every phone.
	 * @param C Any character.
	 * @return Its capital, or C itself.
	 */
	public static
	char CharUpperCase(char C)
	{
		// Both alphabets sit 32 below their capitals: 'a' 0x61 becomes 'A' 0x41, and 'а' U+0430
		// becomes 'А' U+0410. 'ё' U+0451 lies apart, 80 above 'Ё' U+0401.
		if (C >= 'a' && C <= 'z' || C >= 'а' && C <= 'я')
			return (char) (C - 32);
		return C == 'ё' ? 'Ё' : C;
	}

	/** Draw the rows from the top line, turned as the settings ask. */
	protected
	void paint(Graphics Screen)
	{
		Graphics G = Turned == null ? Screen : Turned.getGraphics();
		int Width = Turned == null ? getWidth() : getHeight(),
			Height = Turned == null ? getHeight() : getWidth();
		G.setColor(I.colorBackground);
		G.fillRect(0, 0, Width, Height);
		G.setColor(I.colorText);
		G.setFont(TextFont);
		for (int R = 0; R < Rows && Top + R < Lines.size(); ++R)
		{
			String Line = (String) Lines.elementAt(Top + R);
			int Extra = 0, Gaps = 0, X = 0, From = 0;
			if (Line.endsWith("\n"))
				Line = Line.substring(0, Line.length() - 1);
			else if ((I.settingsFlags & 0x80) != 0)
				Extra = Width - TextFont.stringWidth(Line);
			for (int K = Line.indexOf(' '); K >= 0; K = Line.indexOf(' ', K + 1))
				++Gaps;
			// Justified lines share the Extra pixels among their spaces.
			for (int Gap = 0; ; ++Gap)
			{
				int To = Line.indexOf(' ', From);
				String Word = Line.substring(From, To < 0 ? Line.length() : To);
				G.drawString(Word, X, R * TextFont.getHeight(), Graphics.TOP | Graphics.LEFT);
				if (To < 0)
					break;
				// The sum over all gaps is exactly Extra. For Extra 7 and Gaps 3, the gaps widen
				// by 2, 2 and 3. A line with no space breaks out before this division.
				X += TextFont.stringWidth(Word + " ") + Extra * (Gap + 1) / Gaps -
					Extra * Gap / Gaps;
				From = To + 1;
			}
		}
		// Turn setting 1 rotates by 90°, and any other nonzero setting by 270°.
		if (Turned != null)
			Screen.drawRegion(Turned, 0, 0, Width, Height,
				(I.settingsFlags & 0x18) == 8 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270,
				0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/** Put line To at the top, within the text's start and its last page. */
	private
	void Move(int To)
	{
		Top = Math.max(0, Math.min(To, Lines.size() - Rows));
		repaint();
	}

	/** The line that holds an offset of Text. */
	private
	int LineOf(int Offset)
	{
		int L = Lines.size() - 1;
		while (L > 0 && Starts[L] > Offset)
			--L;
		return L;
	}

	/**
	 * Find text after the top line, in any case, and bring its line to the top.
	 * @param What The text to find.
	 */
	public
	void findText(String What)
	{
		// An empty What matches at once, at the start of the next line.
		int Length = What.length(), Last = Text.length() - Length;
		// The search begins after the top line, so repeating it moves to the next match. From the
		// last line it finds nothing.
		for (int P = Top + 1 < Lines.size() ? Starts[Top + 1] : Last + 1; P <= Last; ++P)
		{
			int K = 0;
			while (K < Length && CharUpperCase(Text.charAt(P + K)) ==
				CharUpperCase(What.charAt(K)))
				++K;
			if (K == Length)
			{
				Top = LineOf(P);
				repaint();
				return;
			}
		}
		// Queued after the book screen that the search box has just made current; it returns there.
		Display.getDisplay(Midlet).setCurrent(
			new Alert(null, ML.Text(11), null, AlertType.INFO));
	}

	/** Stop autoscroll for good. */
	public
	void stop()
	{
		autoScroll = 0;
	}

	/** Autoscroll: one screen each Time ms, or one row each Time/Rows ms when smooth. */
	public
	void run()
	{
		// Mine identifies this run. Any change to autoScroll, whether a stop or a new run, ends
		// this thread.
		int Mine = autoScroll;
		Display D = Display.getDisplay(Midlet);
		while (autoScroll == Mine)
		{
			boolean Smooth = (I.displayFlags & 4) != 0;
			try
			{
				// Smooth is reread every step. With 10000 ms and 20 rows, it moves one row each
				// 500 ms.
				Thread.sleep(Smooth ? Time / Rows : Time);
			}
			catch (InterruptedException Ignore) { }
			// Checked again after sleeping, so a stop during the sleep moves nothing.
			if (autoScroll != Mine)
				break;
			Move(Top + (Smooth ? 1 : Rows));
			// With Всегда свет the backlight is on already.
			if ((I.lightFlags & 3) == 1)
				D.flashBacklight(500);
			if (I.vibrateFlag != 0)
				D.vibrate(100);
			if (Top >= Lines.size() - Rows)
				autoScroll = 0;
		}
	}

	/** Keep the backlight on while the book is shown, with Всегда свет. */
	protected
	void showNotify()
	{
		if ((I.lightFlags & 2) != 0)
			Display.getDisplay(Midlet).flashBacklight(Integer.MAX_VALUE);
	}

	/** Let the backlight go when the book is hidden. */
	protected
	void hideNotify()
	{
		Display.getDisplay(Midlet).flashBacklight(0);
	}

	/**
	 * Process a key, as the help text lists them.
	 * @param Key Key code.
	 */
	protected
	void keyPressed(int Key)
	{
		// Prefix is cleared first, so any key after * or # uses it up.
		int Was = Prefix, N = Key - KEY_NUM0;
		Prefix = 0;
		if (Was != 0 && N >= 0 && N <= 9)
		{
			if (Was == KEY_STAR)
				Marks[N] = (chapter + 1) << 16 | Starts[Top];
			else if (N == 0 && Midlet.lastText.length() > 0)
				findText(Midlet.lastText);
			else if (Marks[N] != 0)
			{
				int Chapter = (Marks[N] >> 16) - 1;
				if (Chapter != chapter)
				{
					Midlet.ChapterList.setSelectedIndex(Chapter, true);
					ShowBook(Integer.toString(Chapter + 1));
				}
				// The offset is mapped to a line, because the line numbers depend on the current
				// layout.
				Move(LineOf(Marks[N] & 0xFFFF));
			}
			return;
		}
		switch (Key)
		{
		case KEY_STAR:
		case KEY_POUND:
			Prefix = Key;
			break;
		case KEY_NUM8:
			Move(Top + 1);
			break;
		case KEY_NUM2:
			Move(Top - 1);
			break;
		case KEY_NUM9:
		case -6:
			Move(Top + Rows);
			break;
		case KEY_NUM3:
			Move(Top - Rows);
			break;
		case KEY_NUM1:
			Move(0);
			break;
		case KEY_NUM7:
			// Move clamps this to the last page.
			Move(Lines.size());
			break;
		case KEY_NUM5:
			if (autoScroll != 0)
				autoScroll = 0;
			else
			{
				// Runs gives each run a new nonzero value, so a thread from an earlier run ends
				// even if restarted quickly.
				autoScroll = ++Runs;
				new Thread(this).start();
			}
			break;
		case KEY_NUM4:
			Time += 1000;
			break;
		case KEY_NUM6:
			// Time never falls below 1000 ms.
			if (Time > 1000)
				Time -= 1000;
			break;
		case KEY_NUM0:
			Midlet.searchDialog();
			break;
		case -7:
			Midlet.exitRequested();
			break;
		case -10:
			Midlet.InfoDialog(Top, Lines.size(), Size, Time, Rows);
		}
	}

	/**
	 * Назад goes back to the chapter list, Дальше to the next chapter.
	 * @param C Command.
	 * @param D Where from.
	 */
	public
	void commandAction(Command C, Displayable D)
	{
		if (C.getCommandType() == Command.BACK)
		{
			// Autoscroll ends before leaving the book.
			autoScroll = 0;
			Display.getDisplay(Midlet).setCurrent(Midlet.ChapterList);
		}
		else
			Midlet.Next();
	}
}
