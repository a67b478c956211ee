/*
 * Drives the reader MIDlet end to end inside a headless MicroEmulator, checking the book screen's
 * fields (chapter, Top, Rows, Lines, autoScroll) and the screens that become current. Each test
 * starts the MIDlet afresh, then presses keys and gives commands through the emulator's display
 * access. After each input, Sync waits on the display's event queue so that a check sees the
 * effect of the step before it. Open picks a chapter in ChapterList, gives Читать, and returns the
 * BS that became current.
 */
package T;

import static org.junit.Assert.*;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** What the reader does, through the MIDlet as MicroEmulator runs it. */
public
class BookTest
{
	/**
	 * The running MIDlet, fetched again in each Start; Exited compares the emulator's current
	 * MIDlet against it.
	 */
	ML Midlet;
	DisplayAccess Access;

	/** Start the MIDlet afresh. */
	@Before
	public
	void Start() throws Exception
	{
		Headless.main(new String[] { "--usesystemclassloader", "T.ML" });
		Midlet = (ML) MIDletBridge.getCurrentMIDlet();
		Access = MIDletBridge.getMIDletAccess(Midlet).getDisplayAccess();
		// Waits so that the first screen is current before any test looks at it.
		Sync();
	}

	/** Wait until the events queued so far have run. */
	void
	Sync() throws Exception
	{
		// A second round also waits for events that the first round's events queued in turn.
		for (int K = 0; K < 2; ++K)
		{
			CountDownLatch Done = new CountDownLatch(1);
			Access.getDisplay().callSerially(Done::countDown);
			// The result of await is ignored, so a stuck queue delays each round by about a second
			// instead of hanging the test.
			Done.await(1, TimeUnit.SECONDS);
		}
	}

	/** Press keys on the current screen. */
	void
	Keys(int... Codes) throws Exception
	{
		for (int Code : Codes)
		{
			// Character codes such as '2' equal the Canvas KEY_NUM constants, since KEY_NUM0 is
			// 48; negative codes reach BS's cases -6, -7 and -10.
			Access.keyPressed(Code);
			Sync();
		}
	}

	/** Give the command that the current screen offers under Label. */
	void
	Do(String Label) throws Exception
	{
		// The first command whose label matches is given; when no label matches, fail reports the
		// label.
		Vector Commands = Access.getCurrentUI().getCommandsUI();
		for (int K = 0; K < Commands.size(); ++K)
		{
			Command C = ((CommandUI) Commands.elementAt(K)).getCommand();
			if (C.getLabel().equals(Label))
			{
				Access.commandAction(C, Access.getCurrent());
				Sync();
				return;
			}
		}
		fail(Label);
	}

	/** Open chapter N (from 0) from the list. */
	BS
	Open(int N) throws Exception
	{
		// The selection is set before Читать so that the command opens chapter N, counted from 0.
		Midlet.ChapterList.setSelectedIndex(N, true);
		Do("Читать");
		return (BS) Access.getCurrent();
	}

	/** Type Text into the search box shown and give Найти. */
	void
	Find(String Text) throws Exception
	{
		((TextBox) Access.getCurrent()).setString(Text);
		Do("Найти");
	}

	/** The text of the form shown. */
	String
	FormText()
	{
		// Assumes that the form's first item is a StringItem; the cast fails otherwise.
		return ((StringItem) ((Form) Access.getCurrent()).get(0)).getText();
	}

	boolean
	Exited()
	{
		return MIDletBridge.getCurrentMIDlet() != Midlet;
	}

	@Test
	public
	void StartShowsChapterList() throws Exception
	{
		List L = (List) Access.getCurrent();
		assertEquals("Список глав", L.getTitle());
		assertEquals(3, L.size());
		assertEquals("Глава 3. Маяк", L.getString(2));
		assertEquals(0, L.getSelectedIndex());
		Vector Commands = Access.getCurrentUI().getCommandsUI();
		String Labels = "";
		for (int K = 0; K < Commands.size(); ++K)
			Labels += ((CommandUI) Commands.elementAt(K)).getCommand().getLabel() + ",";
		assertEquals("Читать,Выход,Настройки,Найти,Помощь,O программе,", Labels);
	}

	@Test
	public
	void ReadLaysChapterOutWithinScreen() throws Exception
	{
		BS Book = Open(1);
		assertEquals(1, Book.chapter);
		assertEquals(0, Book.Top);
		assertEquals("Глава 2. Станция\n", Book.Lines.elementAt(0));
		Font F = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		for (int K = 0; K < Book.Lines.size(); ++K)
			assertTrue(F.stringWidth(((String) Book.Lines.elementAt(K)).trim()) <= Book.getWidth());
		// The chapter must run longer than three screens so that paging by Rows has room.
		assertTrue(Book.Lines.size() > 3 * Book.Rows);
	}

	@Test
	public
	void MovingStaysWithinText() throws Exception
	{
		BS Book = Open(1);
		// Last is the highest Top that Move allows: Lines.size() - Rows.
		int Last = Book.Lines.size() - Book.Rows;
		// Move clamps at 0, so '2' at the top leaves Top at 0; '8' then gives 1, '9' gives 1 +
		// Rows, '3' gives 1 again, and -6 pages down like '9'.
		Keys('2');
		assertEquals(0, Book.Top);
		Keys('8');
		assertEquals(1, Book.Top);
		Keys('9');
		assertEquals(1 + Book.Rows, Book.Top);
		Keys('3');
		assertEquals(1, Book.Top);
		Keys(-6);
		assertEquals(1 + Book.Rows, Book.Top);
		// '7' asks for Lines.size(), which is clamped to Last, so '8' and '9' cannot pass it; '1'
		// and then '3' clamp at 0.
		Keys('7', '8', '9');
		assertEquals(Last, Book.Top);
		Keys('1', '3');
		assertEquals(0, Book.Top);
	}

	@Test
	public
	void AutoscrollRunsToLastPageAndStops() throws Exception
	{
		BS Book = Open(1);
		// Time starts at 10000; '4' makes it 11000, ten of the eleven '6' presses take it down to
		// 1000, and the last press leaves it there because 1000 is not above 1000.
		Keys('4', '6', '6', '6', '6', '6', '6', '6', '6', '6', '6', '6', -10);
		assertTrue(FormText(), FormText().endsWith("\n  1000 ms"));
		Do("Назад");
		Keys('5');
		// Polls for up to ten seconds for the thread to clear autoScroll on reaching the last
		// page.
		for (int K = 0; K < 100 && Book.autoScroll != 0; ++K)
			Thread.sleep(100);
		assertEquals(0, Book.autoScroll);
		assertEquals(Book.Lines.size() - Book.Rows, Book.Top);
		// The second '5' clears autoScroll, so the sleeping thread sees that its run number no
		// longer matches and exits without moving.
		Keys('1', '5', '5');
		Thread.sleep(500);
		assertEquals(0, Book.Top);
		Keys('5');
		// After pauseApp, Top must hold still; Top < 6 shows that the run stopped after only a few
		// steps.
		MIDletBridge.getMIDletAccess(Midlet).pauseApp();
		int Top = Book.Top;
		Thread.sleep(500);
		assertEquals(Top, Book.Top);
		assertTrue(Top < 6);
	}

	@Test
	public
	void FindInChapterAndFindNext() throws Exception
	{
		BS Book = Open(1);
		// A text that spans lines 6 and 7, "пожилой смотритель".
		String Six = (String) Book.Lines.elementAt(6),
			Seven = (String) Book.Lines.elementAt(7);
		Keys('0');
		Find((Six.substring(Six.lastIndexOf(' ') + 1) + " " +
			Seven.substring(0, Seven.indexOf(' '))).toUpperCase());
		assertEquals(6, Book.Top);
		// '#' then '0' repeats lastText from the line after the top line, so the second press must
		// find a later match.
		Midlet.lastText = "марина";
		Keys('#', '0');
		int First = Book.Top;
		assertTrue((Book.Lines.elementAt(First) + "" + Book.Lines.elementAt(First + 1))
			.contains("Марин"));
		Keys('#', '0');
		assertTrue(Book.Top > First);
		Keys('0');
		Find("нет такого текста");
		assertEquals("Текст не найден", ((Alert) Access.getCurrent()).getString());
		Do("OK");
		assertSame(Book, Access.getCurrent());
	}

	@Test
	public
	void BookmarksReturnToPlaceAndChapter() throws Exception
	{
		BS Book = Open(1);
		// '9' puts Top at Rows, '*' '1' stores slot 1 as the chapter and Starts[Rows], '7' goes to
		// the last page, and '#' '1' returns through LineOf to Rows.
		Keys('9', '*', '1', '7', '#', '1');
		assertEquals(Book.Rows, Book.Top);
		Do("Дальше");
		// Slot 5 is unset, so '#' '5' changes nothing; '#' '1' then reopens chapter 1 and
		// reselects it in ChapterList.
		Keys('#', '5');
		assertEquals(2, Book.chapter);
		Keys('#', '1');
		assertEquals(1, Book.chapter);
		assertEquals(Book.Rows, Book.Top);
		assertEquals(1, Midlet.ChapterList.getSelectedIndex());
	}

	@Test
	public
	void CallKeyShowsInformation() throws Exception
	{
		BS Book = Open(0);
		Keys(-10);
		assertEquals("Информация", Access.getCurrent().getTitle());
		// The form shows the line count and the chapter resource's byte Size, here 329 bytes, and
		// ends with Time still at 10000.
		assertTrue(FormText(), FormText().contains("Размер:\n  " + Book.Lines.size() +
			" (329b)"));
		assertTrue(FormText().endsWith("\n  10000 ms"));
		Do("Назад");
		assertSame(Book, Access.getCurrent());
	}

	@Test
	public
	void NextOpensNextChapterThenExits() throws Exception
	{
		BS Book = Open(1);
		Do("Дальше");
		assertEquals(2, Book.chapter);
		assertEquals(2, Midlet.ChapterList.getSelectedIndex());
		assertSame(Book, Access.getCurrent());
		// Дальше on the last chapter exits the MIDlet.
		Do("Дальше");
		assertTrue(Exited());
	}

	@Test
	public
	void BackStopsAutoscrollAndShowsList() throws Exception
	{
		BS Book = Open(1);
		Keys('5');
		Do("Назад");
		assertEquals(0, Book.autoScroll);
		assertSame(Midlet.ChapterList, Access.getCurrent());
	}

	@Test
	public
	void HelpAndAboutReturnToList() throws Exception
	{
		Do("Помощь");
		assertEquals(ML.Text(43), FormText());
		Do("Назад");
		Do("O программе");
		assertTrue(FormText().startsWith("Книгу подготовил(а) wap.bookshop.example"));
		Do("Назад");
		assertSame(Midlet.ChapterList, Access.getCurrent());
	}

	@Test
	public
	void FindChapterByTitle() throws Exception
	{
		Do("Найти");
		Find("станц");
		assertEquals(1, Midlet.ChapterList.getSelectedIndex());
		assertSame(Midlet.ChapterList, Access.getCurrent());
		// An empty search and a title that matches nothing both give the not-found alert.
		for (String Text : new String[] { "", "Нет" })
		{
			Do("Найти");
			Find(Text);
			assertEquals("Текст не найден", ((Alert) Access.getCurrent()).getString());
			Do("OK");
			assertSame(Midlet.ChapterList, Access.getCurrent());
		}
	}

	@Test
	public
	void ExitFromListAndFromBook() throws Exception
	{
		Do("Выход");
		assertTrue(Exited());
		Start();
		BS Book = Open(0);
		// '5' starts autoscroll and -7 asks to exit; autoScroll must be 0 afterwards.
		Keys('5', -7);
		assertTrue(Exited());
		assertEquals(0, Book.autoScroll);
	}

	@Test
	public
	void CharUpperCaseLatinAndCyrillic()
	{
		// 'ё' lies outside the а..я range and is mapped on its own; '-' and '1' come back
		// unchanged.
		assertEquals("ABZАБЯЁ-1", "" + BS.CharUpperCase('a') + BS.CharUpperCase('b') +
			BS.CharUpperCase('z') + BS.CharUpperCase('а') + BS.CharUpperCase('б') +
			BS.CharUpperCase('я') + BS.CharUpperCase('ё') + BS.CharUpperCase('-') +
			BS.CharUpperCase('1'));
	}
}
