package T;

import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public
class ML extends MIDlet implements CommandListener
{
	public final boolean isColor, isLight, bPr, bImg;

	//**** Support members ****//
	private BS bookScreen;
	/**
	 * These hold the last pattern and its input constraints, so each new search box opens
	 * prefilled with them.
	 */
	public String lastText;
	private int lastConstraints;
	private Display Disp;
	/**
	 * 0 means no dialog, 1 the search box, 2 information, 3 settings; commandAction resets it to 0
	 * after every event that is not from the chapter list.
	 */
	private int DialogMode;
	/**
	 * This stays null when the optional class can't be loaded, and then unhandled list commands do
	 * nothing.
	 */
	private Form MenuExtend;

	public final List ChapterList;

	private final Command readCommand;
	private final Command settingsCommand;
	private final Command helpCommand;
	private final Command aboutCommand;
	private final Command exitCommand;
	private final Command findCommand;
	private final Command backCommand;
	private final Command nextCommand;

	/** Create MIDlet controller and watch it work. */
	public
	ML()
	{
		isColor = true;
		isLight = false;
		bPr = true;
		bImg = true;
		bookScreen = new BS(this);

		lastText = "";
		lastConstraints = 0;
		DialogMode = 0;
		MenuExtend = null;
		// An IMPLICIT list fires List.SELECT_COMMAND on selection, which is handled the same as
		// Read.
		ChapterList = new List(Text(0), List.IMPLICIT);

		readCommand = new Command(Text(1), Command.OK, 1);
		settingsCommand = new Command(Text(2), Command.SCREEN, 2);
		helpCommand = new Command(Text(3), Command.SCREEN, 3);
		aboutCommand = new Command(Text(4), Command.SCREEN, 4);
		exitCommand = new Command(Text(5), Command.BACK, 1);
		findCommand = new Command(Text(6), Command.OK, 2);
		backCommand = new Command(Text(7), Command.BACK, 2);
		nextCommand = new Command(Text(16), Command.OK, 1);

		Disp = Display.getDisplay(this);
	}

	/**
	 * Resume MIDlet run.
	 */
	public
	void startApp()
	{
		// The interface is built only on the first start; a resume after pause shows again
		// whatever screen was current.
		Displayable current = Disp.getCurrent();
		if (current == null)
		{
			boolean Found = false;
			// Chapter titles are read from resources "/1", "/2" and so on, stopping at the first
			// that throws or after 255; Read is added only if one title loads.
			int N = 1;
			while (N <= 255)
			{
				try
				{
					String Title = bookScreen.ReadTitle
						("/" + Integer.toString(N));
					ChapterList.append(Title, null);
					if (!Found)
					{
						Found = true;
						ChapterList.addCommand(readCommand);
					}
					++N;
				}
				catch (Exception Ignore)
					{ break; }
			}
			if (I.navFlag != 0)
			{
				bookScreen.addCommand(nextCommand);
				bookScreen.addCommand(backCommand);
				bookScreen.setCommandListener(bookScreen);
			}
			ChapterList.addCommand(exitCommand);
			ChapterList.addCommand(settingsCommand);
			ChapterList.addCommand(findCommand);
			ChapterList.addCommand(helpCommand);
			ChapterList.addCommand(aboutCommand);
			ChapterList.setCommandListener(this);
			// Only a non-empty list can take a selection, so bookScreen.chapter is applied only
			// when a title loaded.
			if (Found)
				ChapterList.setSelectedIndex(bookScreen.chapter, true);

			current = ChapterList;
			try
			{
				MenuExtend = (Form) Class.forName("T.MenuExtend")
					.newInstance();
				MenuExtend.equals(this);
				MenuExtend.equals(ChapterList);
			}
			catch (Exception Ignore) { }
			try
			{
				// An optional splash screen, if its class loads, is shown first in place of the
				// chapter list.
				Canvas splash = (Canvas) Class.forName("T.Splash")
					.newInstance();
				splash.equals(this);
				splash.equals(ChapterList);
				current = splash;
			}
			catch (Exception Ignore) { }
		}
		Disp.setCurrent(current);
	}

	/**
	 * Pause the MIDlet in response to phone interruption.
	 */
	public
	void pauseApp()
	{
		bookScreen.autoScroll = 0;
	}

	/**
	 * Stop application.
	 * @param unconditional Unused.
	 */
	public
	void destroyApp(boolean unconditional)
	{
		bookScreen.stop();
	}

	/**
	 * Request to exit application.
	 */
	void
	exitRequested()
	{
		destroyApp(false);
		notifyDestroyed();
	}

	/**
	 * Process user input.
	 * @param command Command.
	 * @param displayable Where from.
	 */
	public
	void commandAction(Command command, Displayable displayable)
	{
		boolean Found;

		if (displayable == ChapterList)
		{
			// Chapter names are 1-based, so list index 0 opens chapter "1".
			if (command == readCommand || command == List.SELECT_COMMAND)
				bookScreen.ShowBook(Integer.toString(
					ChapterList.getSelectedIndex() + 1));
			else if (command == exitCommand)
				exitRequested();
			else if (command == helpCommand || command == aboutCommand)
			{
				Form help = new Form(command.getLabel());
				if (command == aboutCommand)
					help.append(Text(40) + Text(41).trim() + Text(42));
				else
					help.append(Text(43));
				Disp.setCurrent(help);
				help.addCommand(backCommand);
				help.setCommandListener(this);
			}
			else if (command == settingsCommand)
			{
				Form settings = new Form(command.getLabel());
				ChoiceGroup G;

				String[] Fonts = { Text(19), Text(20),
					Text(21), Text(22) };
				// The form item order (font, orientation, checks, lights, hyphenation, text color,
				// background) must match the F.get indexes read on Back.
				settings.append(G = new ChoiceGroup(
					Text(18), Choice.EXCLUSIVE, Fonts, null));
				G.setSelectedIndex(I.settingsFlags & 0x3, true);

				String[] Orientation = { "0°", "+90°",	"-90°" };
				settings.append(G = new ChoiceGroup(
					null, Choice.EXCLUSIVE, Orientation, null));
				G.setSelectedIndex((I.settingsFlags >> 3) & 0x3, true);

				String[] Checks =
					{ Text(23), Text(39), Text(24) };
				settings.append(G = new ChoiceGroup(
					null, Choice.MULTIPLE, Checks, null));
				// The check boxes map to scattered bits: item 0 to settingsFlags bit 2, item 1 to
				// bit 7, item 2 to lightFlags bit 1.
				G.setSelectedIndex(0, (I.settingsFlags & 4) != 0);
				G.setSelectedIndex(2, (I.lightFlags & 2) != 0);
				G.setSelectedIndex(1, (I.settingsFlags & 0x80) != 0);

				String[] Lights = { Text(26),
					Text(27), Text(28) };
				settings.append(G = new ChoiceGroup(
					Text(25), Choice.MULTIPLE, Lights, null));
				G.setSelectedIndex(0, (I.lightFlags & 1) != 0);
				G.setSelectedIndex(1, I.vibrateFlag != 0);
				G.setSelectedIndex(2, (I.displayFlags & 4) != 0);

				String[] Hyphenations = { Text(30),
					Text(31) };
				settings.append(G = new ChoiceGroup(
					Text(29), Choice.EXCLUSIVE, Hyphenations, null));
				G.setSelectedIndex(I.hyphenMode, true);

				// OR-ing in bit 24 forces seven hex digits, so substring(1) keeps six with leading
				// zeros: 0x001838 gives "1001838", then "001838".
				settings.append(new TextField(Text(32),
					Integer.toHexString(I.colorText | 0x1000000)
					.substring(1).toUpperCase(),
					6, TextField.EMAILADDR));
				settings.append(new TextField(null,
					Integer.toHexString(I.colorBackground | 0x1000000)
					.substring(1).toUpperCase(), 6, TextField.EMAILADDR));

				Disp.setCurrent(settings);
				settings.addCommand(backCommand);
				settings.setCommandListener(this);
				DialogMode = 3;
			}
			else if (command == findCommand)
			{
				searchDialog();
				// searchDialog set 1; resetting to 0 sends the entered pattern to the
				// chapter-title match below instead of a book search.
				DialogMode = 0;
			}
			else if (MenuExtend != null)
				Disp.setCurrent(MenuExtend);
		}
		else
		{
		// Any command other than Find leaves the search box for the book screen.
		if (DialogMode == 1) // Search
		{
			if (command == findCommand)
			{
				TextBox Dlg = (TextBox) displayable;
				lastText = Dlg.getString();
				lastConstraints = Dlg.getConstraints();
				Dlg.setString(Text(10)); // "поиск..."
				Disp.setCurrent(bookScreen);
				// An empty pattern just returns to the book without searching.
				if (lastText.length() > 0)
					bookScreen.findText(lastText);
			}
			else
				Disp.setCurrent(bookScreen);
		}
		else if (command == backCommand)
		{
			// Information returns to the book, while help, about and settings return to the
			// chapter list.
			if (DialogMode == 2) // Information
				Disp.setCurrent(bookScreen);
			else // Back to the chapter list
			{
				if (DialogMode == 3) // Settings
				{
					Form F = (Form) displayable;
					ChoiceGroup FontGroup = (ChoiceGroup)F.get(0);
					ChoiceGroup CheckGroup = (ChoiceGroup)F.get(2);
					ChoiceGroup LightGroup = (ChoiceGroup)F.get(3);
					ChoiceGroup HyphenGroup = (ChoiceGroup)F.get(4);

					// Bits 5 and 6 are cleared here. Example: font 2, first check on, orientation
					// 1, second check off gives 2+4 | 1<<3 = 14.
					I.settingsFlags = (byte)
						((FontGroup.getSelectedIndex()&3) +
						(CheckGroup.isSelected(0) ? 4 : 0));
					I.settingsFlags |=
						(((ChoiceGroup)F.get(1))
						.getSelectedIndex() << 3 |
						(CheckGroup.isSelected(1) ? 0x80 : 0));
					I.lightFlags = (byte) (
						(LightGroup.isSelected(0) ? 1 : 0) +
						(CheckGroup.isSelected(2) ? 2 : 0));
					I.vibrateFlag = (byte) (
						(LightGroup.isSelected(1) ? 1 : 0));
					if (LightGroup.isSelected(2))
						I.displayFlags |= 4;
					else
						I.displayFlags &= ~4;
					I.hyphenMode = (byte)
						HyphenGroup.getSelectedIndex();
					// If a field is not valid hex, parseInt throws and the later assignments are
					// skipped; text color may change while background keeps its old value.
					try
					{
						I.colorText = Integer.parseInt(
							((TextField) F.get(5))
							.getString(), 16);
						I.colorBackground =
							Integer.parseInt(
							((TextField) F.get(6))
							.getString(), 16);
					}
					catch (NumberFormatException ignore)
						{ }
				}
				Disp.setCurrent(ChapterList);
			}
		}
		else if (command == findCommand) // Find
		{
			// This Find comes from the box opened from the chapter list, because DialogMode was
			// reset to 0 there.
			lastText = ((TextBox)displayable).getString();
			int TextLength = lastText.length();
			String Upper = "";
			// The pattern and each title character both pass through CharUpperCase, so the match
			// ignores case.
			for (int Pos = 0; Pos < TextLength; ++Pos)
				Upper = Upper + bookScreen.CharUpperCase(
					lastText.charAt(Pos));
			Found = false;
			// An empty pattern has no first character to compare
			for (int L = 0; TextLength > 0 && L < ChapterList.size() &&
				!Found; ++L)
			{
				String LineText = ChapterList.getString(L);
				int LineTextLength = LineText.length();
				// The bound keeps Pos+K inside the title. The search stops at the first title that
				// matches.
				for (int Pos = 0; Pos <= LineTextLength - TextLength &&
					!Found; ++Pos)
				{
					Found = bookScreen.CharUpperCase(
						LineText.charAt(Pos)) == Upper.charAt(0);
					if (Found)
					{
						for (int K = 1; K < TextLength && Found;
							++K)
							Found = bookScreen.CharUpperCase(
								LineText.charAt(Pos + K)) ==
								Upper.charAt(K);
					}
				}
				if (Found)
					ChapterList.setSelectedIndex(L, true);
			}
			// The alert closes back to the chapter list, leaving the selection unchanged.
			if (!Found)
				Disp.setCurrent(
					new Alert(null, Text(11), null, AlertType.INFO),
					ChapterList);
			else
				Disp.setCurrent(ChapterList);
		}
		DialogMode = 0;
		}
	}

	/**
	 * Run dialog for search.
	 */
	public
	void searchDialog()
	{
		TextBox FindBox = new TextBox(findCommand.getLabel(),
			lastText, 100, lastConstraints);
		Disp.setCurrent(FindBox);

		FindBox.addCommand(findCommand);
		FindBox.addCommand(backCommand);
		FindBox.setCommandListener(this);
		DialogMode = 1;
	}

	/** Move to next chapter, or exit after the last one. */
	public
	void Next()
	{
		// The selected index plus one is the next chapter's list index, and its name is one
		// higher: selection 0 gives Cur 1 and opens "2".
		int Cur = ChapterList.getSelectedIndex() + 1;
		if (Cur < ChapterList.size())
		{
			bookScreen.stop();
			ChapterList.setSelectedIndex(Cur, true);
			bookScreen.ShowBook(Integer.toString(Cur + 1));
		}
		else
			exitRequested();
	}

	/** Run dialog with information and statistics. */
	public
	void InfoDialog
	(final int Line, final int Lines, final int Size, final int Time,
		final int Rows)
	{
		Form Info = new Form(Text(12));
		// This gives minutes since midnight, with the local offset added unless displayFlags bit
		// 5 (32) is set. For 13:05, 785 prints as 13:05, because the minutes are split into two
		// digits.
		final long Minutes = (System.currentTimeMillis() +
			(((I.displayFlags & 32) == 0) ?
			TimeZone.getDefault().getRawOffset() : 0))
			/ 60000 % 1440;
		final long SecondsLeft = (Time * (Lines - Line) / Rows) / 1000;
		Info.append
			(Text(13) + // Time:
			(Minutes / 60) + ":" + ((Minutes % 60) / 10) + ((Minutes % 60) % 10) +
			Text(14)+ Line + " (" + // \nPosition:\n
			((Lines > 1) ? Line * 100 / (Lines - 1) : 0)
			+ Text(15) + Lines + " (" + Size + Text(37) +
			(SecondsLeft / 3600) + ":" + (SecondsLeft % 3600 / 60) + ":" +
			(SecondsLeft % 60) +
			"\n" + Text(25)+":\n  "+Time+" ms");
		Disp.setCurrent(Info);
		Info.addCommand(backCommand);
		Info.setCommandListener(this);
		DialogMode = 2;
	}

	/**
	 * Retrieve a user interface string from the '|'-separated table.
	 * @param Index Number of the string in the table.
	 * @return Extracted text, or empty string if there is none.
	 */
	public static
	String Text(int Index)
	{
		// Each pass starts just after the previous '|' and finds the next, taking Index+1 passes,
		// so index 0 returns the text before the first '|'; with too few separators To ends at -1
		// and "" is returned.
		int From = 0, To = -1;
		while (Index >= 0)
		{
			From = To + 1;
			To = I.texts.indexOf('|', From);
			if (To == -1)
				break;
			--Index;
		}
		return (To == -1 ? "" : I.texts.substring(From, To));
	}

}
