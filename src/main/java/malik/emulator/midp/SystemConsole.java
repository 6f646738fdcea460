package malik.emulator.midp;

import malik.emulator.io.ListeningPrintStream;
import malik.emulator.io.PrintListener;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.CommandListener;

/**
 * Консоль с последовательным выводом <code>System.out</code>
 * и <code>System.err</code> в специальные цвета.
 *
 */
public final class SystemConsole extends ConsoleScreen
{
	/**
	 * Цвет вывода <code>System.out</code> (<code>0xC000, зелёный</code>).
	 */
	private static final int OUT_COLOR = 0xC000,

	/**
	 * Цвет вывода <code>System.err</code> (<code>0xFF4040, красный</code>).
	 */
	ERR_COLOR = 0xFF4040;


	/**
	 * Обработчик вывода в заданный цвет.
	 *
	 */
	private static final class Printer extends WeakReference
	implements PrintListener
	{
		/**
		 * Цвет вывода.
		 */
		private int color;


		/**
		 * Создание обработчика вывода в заданный цвет
		 * на заданной консоли.
		 *
		 * @param c консоль, в которую производится вывод.
		 * @param clr цвет, в который производится вывод.
		 */
		Printer(ConsoleScreen c, int clr)
		{
			// Held weakly: the listener registered on System.out does not by itself keep the
			// console reachable. Once it is collected, output is dropped.
			super(c);
			color = clr;
		}


		//
		// interface PrintListener
		//


		/**
		 * Установить цвет печати на консоли и вывести в неё заданный поток.
		 *
		 * @param _buf выводимый поток.
		 * @param _pos начало выводимого фрагмента потока.
		 * @param _len длина выводимого фрагмента потока.
		 */
		public void write(byte[] _buf, int _pos, int _len)
		{
			ConsoleScreen screen;
			if ((screen = (ConsoleScreen)get()) != null)
			{
				// The color is set on every call because out and err share one console and their
				// output interleaves.
				screen.setColor(color);
				screen.write(_buf, _pos, _len);
			}
		}

		/**
		 * Установить цвет печати на консоли и вывести в неё заданный символ.
		 *
		 * @param _c выводимый символ.
		 */
		public void print(char _c)
		{
			ConsoleScreen screen;
			if ((screen = (ConsoleScreen)get()) != null)
			{
				screen.setColor(color);
				screen.print(_c);
			}
		}

		/**
		 * Установить цвет печати на консоли и вывести в неё заданный массив.
		 *
		 * @param _cs выводимый массив.
		 */
		public void print(char[] _cs)
		{
			ConsoleScreen screen;
			if ((screen = (ConsoleScreen)get()) != null)
			{
				screen.setColor(color);
				screen.print(_cs);
			}
		}

		/**
		 * Установить цвет печати на консоли и вывести в неё заданную строку.
		 *
		 * @param _str выводимая строка.
		 */
		public void print(String _str)
		{
			ConsoleScreen screen;
			if ((screen = (ConsoleScreen)get()) != null)
			{
				screen.setColor(color);
				screen.print(_str);
			}
		}

		/**
		 * Установить цвет печати на консоли и вывести в неё переход на новую строку.
		 */
		public void println()
		{
			ConsoleScreen screen;
			if ((screen = (ConsoleScreen)get()) != null)
			{
				screen.setColor(color);
				screen.println();
			}
		}
	}


	/**
	 * Индикатор первого вывода на экран.
	 * При первом показе на экране выводится
	 * приглашение к вводу команды.
	 */
	private boolean greeted;

	/**
	 * Mirrors whether the listeners are currently registered.
	 */
	private boolean doubleOutput;
	private PrintListener outListener, errListener;


	/**
	 * Создание системной консоли, получающей копию вывода
	 * <code>System.out</code> и <code>System.err</code>.
	 *
	 * @param title имя консоли.
	 * @param commandListener обработчик команд консоли.
	 */
	SystemConsole(String title, CommandListener commandListener)
	{
		super(title, commandListener);
		// Kept in fields so that the same instances can later be removed.
		PrintListener outListener = new Printer(this, OUT_COLOR);
		PrintListener errListener = new Printer(this, ERR_COLOR);
		((ListeningPrintStream) System.out).addPrintListener(outListener);
		((ListeningPrintStream) System.err).addPrintListener(errListener);
		doubleOutput = true;
		this.outListener = outListener;
		this.errListener = errListener;
	}


	public void printHelp()
	{
		// Each sample is printed in its stream's color, then the explanation in the normal output
		// color.
		setColor(OUT_COLOR);
		print("Этим цветом");
		setColor(getOutputColor());
		print(" печатается то, что было выведено приложением через System.out\n");
		setColor(ERR_COLOR);
		print("Этим цветом");
		setColor(getOutputColor());
		print(" печатается то, что было выведено приложением через System.err\n");
		super.printHelp();
	}


	/**
	 * Устновить режим вывода текста из <code>System.out</code>
	 * и <code>System.err</code> в консоль.
	 *
	 * @param dbl <code>true</code>, чтобы получить вывод в консоль,
	 * <code>false</code>, чтобы не получить вывод в консоль.
	 */
	public void setDoubleOutput(boolean dbl)
	{
		doubleOutput = dbl;
		if (dbl)
		{
			((ListeningPrintStream) System.out).addPrintListener(outListener);
			((ListeningPrintStream) System.err).addPrintListener(errListener);
		}
		else
		{
			((ListeningPrintStream) System.out).removePrintListener(outListener);
			((ListeningPrintStream) System.err).removePrintListener(errListener);
		}
	}

	/**
	 * Проверка флага получения копии вывода
	 * в консоль из <code>System.out</code> и <code>System.err</code>.
	 *
	 * @return <code>true</code>, если вывод в консоль производится,
	 * <code>false</code>, если вывод в консоль не производится.
	 */
	public boolean isDoubleOutput()
	{
		return doubleOutput;
	}


	public int getWidth()
	{
		return super.getWidth();
	}

	public int getHeight()
	{
		return super.getHeight();
	}

	/**
	 * Удаление обработчиков вывода из переопределяемых
	 * <code>System.out</code> и <code>System.err</code>.
	 */
	protected void $finalize$()
	{
		// Unregisters both listeners so the streams stop calling into this console.
		((ListeningPrintStream) System.out).removePrintListener(outListener);
		((ListeningPrintStream) System.err).removePrintListener(errListener);
	}


	//
	// class ConsoleScreen
	//


	protected void onShow()
	{
		super.onShow();
		// The greeting is printed only on the first show.
		if (!greeted)
		{
			greeted = true;
			setColor(0xC0C0C0);
			print("Добро пожаловать в " + super.getTitle() + "!\n" +
				"Введите команду «?» на консоли, чтобы увидеть список доступных команд.\n");
		}
	}
}
