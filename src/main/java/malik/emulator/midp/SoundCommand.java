package malik.emulator.midp;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.MIDletProxy;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import malik.emulator.fileformats.OutputAdapter;
import malik.emulator.fileformats.sound.SoundEncoder;
import malik.emulator.io.cloud.FileOutputStream;
import malik.emulator.midp.player.SampledPlayer;
import malik.emulator.midp.player.SoundEncoderGetter;
import malik.emulator.midp.player.SyntheticPlayer;
import malik.emulator.vm.Memory;

/**
 * Поиск и прослушивание всех аудиоплееров, которые доступны
 * в виде объектов в памяти и воспроизводятся через Media.
 *
 */
final class SoundCommand extends ConsoleCommand
implements Runnable, CommandListener, ItemCommandListener, ItemStateListener
{
	// Плееры и интерфейсы просмотра и записи аудиофайлов

	/**
	 * Все воспроизводимые звуки.
	 */
	private SoundEncoderGetter[] allSounds;

	/**
	 * Все найденные аудиоплееры.
	 */
	private Player[] allPlayers;

	/**
	 * Номер проигрываемого звука.
	 *
	 * @see #allSounds
	 */
	private int soundIndex;

	/**
	 * Фоновая задача заканчивает свою работу?
	 * Индикатор для завершения задачи по требованию.
	 */
	private boolean terminated;


	// Диалог отмены загрузки

	private Command commandCancel;

	private Alert screenLoading;

	private Gauge itemLoadingProgress;


	// Просмотр воспроизводимых звуков

	private Command commandBack;

	private Command commandSaveDialog;

	private Form screenSounds;

	private StringItem itemCurrentSound;

	private Item itemPrevSound;

	private Item itemNextSound;


	// Диалог сохранения звука

	private Command commandSaveToFile;

	private Form screenSaveMID, screenSaveWAV;

	private TextField itemFileNameMID, itemFileNameWAV;


	/**
	 * Создание команды для прослушивания всех найденных
	 * в памяти аудиоплееров.
	 */
	SoundCommand()
	{
		super("звуки");
	}


	//
	// static final class SaveThread extends Thread
	//


	/**
	 * Записать аудиовоспроизведение в файл.
	 *
	 */
	private static final class SaveThread extends Thread
	{
		/**
		 * Записываемый звук.
		 */
		private SoundEncoderGetter sound;

		/**
		 * Имя файла, в который производится запись.
		 */
		private String fileName;


		/**
		 * Создание задачи для записи заданного аудиовоспроизведения
		 * в заданный файл.
		 *
		 * @param s записываемый звук.
		 * @param f имя файла, в который производится запись.
		 */
		SaveThread(SoundEncoderGetter s, String f)
		{
			super("Сохранение звука…");
			sound    = s;
			fileName = f;
		}


		// Runnable.

		/**
		 * Наладить файловый канал и попытаться записать
		 * аудиовоспроизведение в этот файл.
		 */
		public void run()
		{
			// Fields are read once into locals; the thread never reads them again.
			String fn = fileName;
			SoundEncoderGetter snd = sound;
			do
			{
				try
				{
					System.out.println("Сохранение звука в файл " + fn + "…");
					SoundEncoder encoder = snd.getSoundEncoder();
					FileOutputStream fos;
					(fos = new FileOutputStream(fn)).checkOpenError();
					try
					{
						((OutputAdapter)encoder).saveToOutputStream(fos);
					}
					finally
					{
						// Closes the file even when encoding throws.
						fos.close();
					}
					System.out.println("Сохранение звука в файл " + fn + " успешно завершено.");
				}
				catch (IOException _e)
				{
					_e.printStackTrace();
					System.out.println("Сохранение звука в файл " + fn + " завершено с ошибками.");
					break;
				}
			}
			while (false);
		}
	}


	//
	// class SoundCommand extends ConsoleCommand
	//


	/**
	 * Показать экран загрузки и запустить поиск звуков в памяти.
	 *
	 * @param pars параметры командной строки.
	 */
	public void run(String[] pars)
	{
		// Cleared so that a cancel from an earlier run does not stop this search at once.
		terminated = false;
		// The gauge survives between runs unless the search was cancelled, so it is reset here.
		getItemLoadingProgress().setValue(0);
		MIDletProxy.getInstance().getEmulatorScreen().setCurrent(getScreenLoading());
		// The search runs on its own thread so the loading screen and its Cancel command stay
		// responsive.
		new Thread(this, "Поиск звуков…").start();
	}


	//
	// interface Runnable
	//


	/**
	 * Найти все аудиоплееры, которые находятся
	 * в памяти, и просмотреть их.
	 */
	public void run()
	{
		// Taken once: Cancel nulls the field, but this run keeps updating its own gauge until it
		// sees the terminated flag or that the field no longer holds its gauge.
		Gauge g = itemLoadingProgress;
		if (g == null)
			return;

		Object[] objs;
		int k, n;
		// Two passes over the same snapshot: the first counts matches to size the arrays exactly,
		// the second fills them.
		objs = Memory.getAllObjects();
		n = objs.length;
		int nSounds = 0;
		for (int i = 0; i < n; i++)
		{
			// Checked on every object, so a cancel stops the search within one step and leaves
			// allSounds and allPlayers unset; also when a new run has cleared the flag and made its
			// own gauge meanwhile.
			if (terminated || g != itemLoadingProgress)
				return;

			Object obj = objs[i];
			// Only objects that are both SoundEncoderGetter and Player count; the second pass must
			// use the same test or it overruns the arrays.
			if (obj != null)
			if (obj instanceof SoundEncoderGetter)
			if (obj instanceof Player)
				nSounds++;

			// First pass maps to 0..15, e.g. n = 1000, i = 500 gives 8000 / 1000 = 8. With n = 0
			// the loop never runs, so no division by zero.
			g.setValue((i << 4) / n);
		}
		SoundEncoderGetter[] sounds = new SoundEncoderGetter[nSounds];
		Player[] players = new Player[nSounds];
		for (int i = 0, a = 0; i < n; i++)
		{
			if (terminated || g != itemLoadingProgress)
				return;

			Object obj = objs[i];
			if (obj != null)
			if (obj instanceof SoundEncoderGetter)
			if (obj instanceof Player)
			{
				sounds[a] = (SoundEncoderGetter)obj;
				players[a] = (Player)obj;
				a++;
			}

			// Second pass fills 16..31, the upper half of the gauge.
			g.setValue((i << 4) / n + 16);
		}
		// 32 is the gauge maximum.
		g.setValue(32);

		// Reset before the arrays are published, since an old index may exceed the new length.
		soundIndex = 0;
		allSounds = sounds;
		allPlayers = players;
		// Shown even with no sounds found; every handler checks the array length first.
		MIDletProxy.getInstance().getEmulatorScreen().setCurrent(getScreenSounds());
	}


	//
	// interface CommandListener
	//


	/**
	 * Обработать нажатие команды на одном из экранов.
	 *
	 * @param c нажатая команда.
	 * @param s экран, на котором эта команда нажата.
	 */
	public void commandAction(Command c, Displayable s)
	{
		MIDletProxy proxy = MIDletProxy.getInstance();
		Display display = proxy.getEmulatorScreen();
		if (s == screenLoading)
		{
			if (c == commandCancel)
			{
				// Stops the search thread. The loading UI is dropped so the next run builds a
				// fresh gauge and alert.
				terminated = true;
				allSounds = null;
				allPlayers = null;
				commandCancel = null;
				itemLoadingProgress = null;
				screenLoading = null;
				display.setCurrent(getConsoleScreen());
				return;
			}
		}
		else
		if (s == screenSounds)
		{
			SoundEncoderGetter[] sounds;
			int i;
			if (c == commandSaveDialog)
			{
				// Guards against an empty result. Only synthetic sounds get the MIDI dialog and
				// only sampled ones the WAVE dialog; other kinds open nothing.
				if ((i = soundIndex) < (sounds = allSounds).length)
				{
					SoundEncoderGetter sound = sounds[i];
					if (sound instanceof SyntheticPlayer)
					{
						display.setCurrent(getScreenSaveMID());
						return;
					}
					if (sound instanceof SampledPlayer)
					{
						display.setCurrent(getScreenSaveWAV());
						return;
					}
				}
				return;
			}
			if (c == commandBack)
			{
				// Drops every cached command, item and screen so the next run rebuilds them all.
				allSounds = null;
				allPlayers = null;
				commandCancel = null;
				commandBack = null;
				commandSaveDialog = null;
				commandSaveToFile = null;
				itemLoadingProgress = null;
				itemCurrentSound = null;
				itemPrevSound = null;
				itemNextSound = null;
				itemFileNameMID = null;
				itemFileNameWAV = null;
				screenLoading = null;
				screenSounds = null;
				screenSaveMID = null;
				screenSaveWAV = null;
				display.setCurrent(getConsoleScreen());
				return;
			}
		}
		else
		if (s == screenSaveMID)
		{
			// Any command on the save dialog, Back or Save, returns to the sound list first.
			display.setCurrent(getScreenSounds());
			if (c == commandSaveToFile)
			{
				String fileName = itemFileNameMID.getString();
				SoundEncoderGetter[] sounds;
				int i;
				if ((i = soundIndex) < (sounds = allSounds).length)
				{
					SoundEncoderGetter sound = sounds[i];
					// Saving runs on its own thread; the outcome is reported only through
					// System.out.
					new SaveThread(sound, fileName).start();
				}
			}
		}
		else
		if (s == screenSaveWAV)
		{
			display.setCurrent(getScreenSounds());
			if (c == commandSaveToFile)
			{
				String fileName = itemFileNameWAV.getString();
				SoundEncoderGetter[] sounds;
				int i;
				if ((i = soundIndex) < (sounds = allSounds).length)
				{
					SoundEncoderGetter sound = sounds[i];
					new SaveThread(sound, fileName).start();
				}
			}
		}
	}


	//
	// interface ItemCommandListener
	//


	/**
	 * Воспроизвести или остановить текущий звук
	 * либо перейти к предыдущему или следующему звуку.
	 *
	 * @param c нажатая команда.
	 * @param i поле, на котором эта команда нажата.
	 */
	public void commandAction(Command c, Item i)
	{
		if (c == List.SELECT_COMMAND)
		{
			Player[] players;
			int n;
			// An empty list makes every button a no-op and keeps n nonzero for the modulo below.
			if ((n = (players = allPlayers).length) > 0)
			{
				if (i == itemCurrentSound)
				try
				{
					Player player;
					// Toggles the current player: a started one is stopped, any other state is
					// started.
					if ((player = players[soundIndex]).getState() == Player.STARTED)
						player.stop();
					else
						player.start();
				}
				catch (MediaException _e)
				{
					_e.printStackTrace();
				}
				else
				if (i == itemPrevSound)
					soundIndex = (soundIndex + n - 1) % n;
				else
				if (i == itemNextSound)
					soundIndex = (soundIndex + 1) % n;
			}
		}
	}


	//
	// interface ItemStateListener
	//


	/**
	 * Сделать кнопку записи доступной или бездоступной,
	 * исходя из текущего состояния поля ввода имени файла.
	 *
	 * @param i изменившееся поле.
	 */
	public void itemStateChanged(Item i)
	{
		TextField item;
		String str;
		if (i == (item = itemFileNameMID))
		{
			// An empty name removes the Save command so no file is written under an empty name. A
			// null string keeps the command.
			if ((str = item.getString()) == null || str.length() > 0)
			{
				screenSaveMID.addCommand(commandSaveToFile);
				return;
			}
			screenSaveMID.removeCommand(commandSaveToFile);
			return;
		}
		if (i == (item = itemFileNameWAV))
		{
			if ((str = item.getString()) == null || str.length() > 0)
			{
				screenSaveWAV.addCommand(commandSaveToFile);
				return;
			}
			screenSaveWAV.removeCommand(commandSaveToFile);
			return;
		}
	}


	//
	// Lazy getters
	//


	/**
	 * Взять команду "Отмена".
	 *
	 * @return команда.
	 */
	private Command getCommandCancel()
	{
		Command c;
		if ((c = commandCancel) == null)
			c = commandCancel = new Command("Отмена", Command.CANCEL, 0);
		return c;
	}

	/**
	 * Взять команду "Назад".
	 *
	 * @return команда.
	 */
	private Command getCommandBack()
	{
		Command c;
		if ((c = commandBack) == null)
			c = commandBack = new Command("Назад", Command.BACK, 0);
		return c;
	}

	/**
	 * Взять команду "Сохранить…".
	 *
	 * @return команда.
	 */
	private Command getCommandSaveDialog()
	{
		Command c;
		if ((c = commandSaveDialog) == null)
			c = commandSaveDialog = new Command("Сохранить…", Command.SCREEN, 0);
		return c;
	}

	/**
	 * Взять команду "Сохранить".
	 *
	 * @return команда.
	 */
	private Command getCommandSaveToFile()
	{
		Command c;
		// One instance is shared by both save forms; commandAction tells them apart by the screen.
		if ((c = commandSaveToFile) == null)
			c = commandSaveToFile = new Command("Сохранить", Command.OK, 0);
		return c;
	}


	/**
	 * Взять прогресс-ход поиска компонентов с аудиоплеерами.
	 *
	 * @return поле.
	 */
	private Gauge getItemLoadingProgress()
	{
		Gauge g;
		// A maximum of 32 matches the two search passes of 16 steps each.
		if ((g = itemLoadingProgress) == null)
			g = itemLoadingProgress = new Gauge
			(
				null, // label
				false, // interactive
				32, // maxValue
				0 // initialValue
			);
		return g;
	}

	/**
	 * Взять экран поиска компонентов с аудиоплеерами.
	 *
	 * @return экран.
	 */
	private Displayable getScreenLoading()
	{
		Alert a;
		if ((a = screenLoading) == null)
			a = screenLoading = new Alert
			(
				"Любите красить пасхальные яйца?", // title
				null, // ticker
				null, // commands
				getCommandCancel(),
				this,
				"Поиск звуков…", // string
				null, // image
				AlertType.INFO,
				getItemLoadingProgress()
			);
		return a;
	}


	/**
	 * Взять экран просмотра найденных звуков.
	 *
	 * @return экран.
	 */
	private Displayable getScreenSounds()
	{
		Form f;
		if ((f = screenSounds) == null)
		{
			Font font = Font.getFont
			(
				Font.FACE_SYSTEM, // fontFace
				Font.STYLE_PLAIN, // fontStyle
				Font.SIZE_MEDIUM // fontSize
			);
			// All three buttons carry List.SELECT_COMMAND with this as listener, so presses arrive
			// in commandAction(Command, Item).
			Item[] items = new Item[]
			{
				itemCurrentSound = new StringItem
				(
					Item.LAYOUT_CENTER | Item.LAYOUT_NEWLINE_AFTER,
					-1,
					-1,
					null, // label
					null, // commands
					List.SELECT_COMMAND,
					this,
					"> ||",
					font,
					Item.BUTTON | Item.PLAIN
				),
				itemPrevSound = new StringItem
				(
					Item.LAYOUT_CENTER,
					-1,
					-1,
					null, // label
					null, // commands
					List.SELECT_COMMAND,
					this,
					"< предыдущий",
					font,
					Item.BUTTON | Item.PLAIN
				),
				itemNextSound = new StringItem
				(
					Item.LAYOUT_CENTER,
					-1,
					-1,
					null, // label
					null, // commands
					List.SELECT_COMMAND,
					this,
					"следующий >",
					font,
					Item.BUTTON | Item.PLAIN
				)
			};
			Command[] commands = new Command[]
			{
				getCommandBack(),
				getCommandSaveDialog()
			};
			screenSounds = f = new Form
			(
				"Звуки",
				null, // ticker
				commands,
				this, // commandListener
				items,
				null // itemStateListener
			);
		}
		return f;
	}

	/**
	 * Взять экран записи MIDI-звука.
	 *
	 * @return экран.
	 */
	private Displayable getScreenSaveMID()
	{
		Form f;
		if ((f = screenSaveMID) == null)
		{
			Item[] items = new Item[]
			{
				itemFileNameMID = new TextField
				(
					"Имя файла", // label
					"/имя.mid", // text
					32, // maxSize
					TextField.ANY // constraints
				)
			};
			Command[] commands = new Command[]
			{
				getCommandSaveToFile(),
				getCommandBack()
			};
			screenSaveMID = f = new Form
			(
				"Сохранить",
				null, // ticker
				commands,
				this, // commandListener
				items,
				this // itemStateListener
			);
			// Set after the form exists because it needs the form width; -1 leaves the height
			// unlocked.
			itemFileNameMID.setPreferredSize(f.getWidth(), -1);
		}
		return f;
	}

	/**
	 * Взять экран записи WAVE-звука.
	 *
	 * @return экран.
	 */
	private Displayable getScreenSaveWAV()
	{
		Form f;
		if ((f = screenSaveWAV) == null)
		{
			Item[] items = new Item[]
			{
				itemFileNameWAV = new TextField
				(
					"Имя файла", // label
					"/имя.wav", // text
					32, // maxSize
					TextField.ANY // constraints
				)
			};
			Command[] commands = new Command[]
			{
				getCommandSaveToFile(),
				getCommandBack()
			};
			screenSaveWAV = f = new Form
			(
				"Сохранить",
				null, // ticker
				commands,
				this, // commandListener
				items,
				this // itemStateListener
			);
			itemFileNameWAV.setPreferredSize(f.getWidth(), -1);
		}
		return f;
	}
}
