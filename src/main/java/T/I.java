/*
 * Holds the reader's settings and interface strings as static fields; ML fills its settings form
 * from them and writes the user's choices back into them.
 */
package T;

final
class I
{
	public static int colorBackground = 0x1FFFFFF, colorText = 0x1000000,
		colorAlt1 = 0x1001838, colorAlt2 = 0x1000101;

	public static int state = 0;

	public static short lineSpacing = 1040, margin = 1103;

	/**
	 * settingsFlags packs the font index in bits 0-1, the first check box in bit 2, the
	 * orientation index in bits 3-4 and the second check box in bit 7.
	 */
	public static byte lightFlags = 0x0000, hyphenMode = 0x0001,
		vibrateFlag = 0x0000, settingsFlags = (byte)0xC2, displayFlags = 0x55;
	public static short navFlag = 256;

	/**
	 * ML.Text looks entries up by position, so inserting one shifts every later index, and an
	 * entry with no closing '|' reads as empty.
	 */
	public static String texts =
		"Список глав|Читать|Настройки|Помощь|O программе|Выход|Найти|Назад|" +
		"подготовка...|Книга повреждена\n\n|поиск...|Текст не найден|" +
		"Информация|Время: |\nПозиция:\n  |%)\nРазмер:\n  |Дальше|Выбор|" +
		"Шрифт|минимальный|мелкий|средний|крупный|Жирный|Всегда свет|" +
		"Автолистание|с подсветкой|с вибрацией|плавное|Переносы|" +
		"по словам|по слогам|Цвет букв/фона|Яркость|Пароль|Ввод|Пароль неверен|" +
		"b)\nОсталось читать:\n  |Слишком большая глава\n|Выравнивание|"+
		"Книгу подготовил(а) | wap.bookshop.example (editor@bookshop.example)"
		+ " |.\nСайт программы http://www.program.example|"+
		"Инструкция:\n8 - вниз на одну строку,\n2 - вверх на одну строку,\n" +
			"9 или левая функциональная клавиша - вниз на одну страницу,\n"+
			"3 - вверх на одну страницу,\n1 - начало текста,\n" +
			"7 - конец текста,\n5 - переключить автолистание,\n" +
			"4 - замедлить автолистание,\n6 - ускорить автолистание,\n" +
			"0 - поиск,\n# и 0 - повторить поиск,\n* и 1..9 - поставить " +
			"закладку,\n# и 1..9 - перейти на закладку,\nвызов - информация,\n" +
			"правая функциональная клавиша-выход.|";
}
