package malik.emulator.microedition.system;

import com.nokia.mid.ui.DirectUtils;

import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import malik.emulator.fileformats.OutputAdapter;
import malik.emulator.fileformats.graphics.ImageEncoder;
import malik.emulator.fileformats.graphics.png.PNGEncoder;
import malik.emulator.media.graphics.RasterCanvas;
import malik.emulator.microedition.DeviceManager;
import malik.emulator.util.StringBuilder;

/**
 * <code>ImagesSearchConsoleCommand</code> — это консольная команда, производящая
 * поиск изображений в {@linkplain Memory памяти} и предоставляющая результат в
 * пользовательском интерфейсе.
 */
final class ImagesSearchConsoleCommand extends SearchConsoleCommand implements CommandListener,
ItemCommandListener {
	// список имеющихся изображений
	private Image[] images;
	// номер текущего (отображаемого) изображения
	private int current;
	// делать ли паузы во время поиска
	private boolean delay;

	// цвет значков «назад» и «вперёд»
	private static final int GLYPH_COLOR = RasterCanvas.getSystemColor(36);

	// кнопка, осуществляющая переход к предыдущему изображению
	private ImageItem itemImagePrev;
	// образ курсора «назад»
	private Image imagePrev;
	// кнопка, осуществляющая переход к следующему изображению
	private ImageItem itemImageNext;
	// образ курсора «вперёд»
	private Image imageNext;
	// сообщение с текущим номером обнаруженного изображения
	private StringItem itemImageNum;

	// изображение, видимое на главном экране
	private ImageItem itemImageShow;

	// команда возврата
	private Command commandBack;
	// команда сохранения изображения
	private Command commandSave;
	// команда по умолчанию для кнопок перехода между изображениями
	private Command commandSelect;
	// отменить поиск изображений
	private Command commandCancel;
	// выполнить сохранение изображения
	private Command commandSaveAction;

	// индикатор процесса поиска изображений
	private Gauge itemProgressBar;

	// имя файла
	private TextField itemFileName;

	// экран отображения процесса поиска изображений
	private Alert screenProgress;
	private Form screenSave;
	private Form screenEmpty;
	// экран, показывающий изображение
	private Form screenImages;
	
	/**
	 * Конструктор создаёт консольную команду с именем «изображения».
	 * @param manager системный менеджер, в область которого входит данная
	 *                консольная команда
	 */
	public ImagesSearchConsoleCommand(SystemManager manager) {
		super("изображения", manager);
	}

	public void commandAction(Command command, Displayable screen) {
		if (screen == screenImages) {
			if (command == commandSave) {
				getItemFileName().setString("/имя.png");
				DeviceManager.getInstance().getMainDisplay().setCurrent(getScreenSave());
			} else if (command == commandBack) {
				// Drops the found images so this command no longer holds references to them. Back
				// from the empty screen has nothing to clear.
				images = null;
				returnToSystem();
			}
		} else if (screen == screenSave) {
			if (command == commandSaveAction) {
				// Copies the fields into locals first. The save thread then works on the image
				// selected now, even if the user moves to another image or the list is cleared
				// before it runs.
				final Image[] images = this.images;
				if (images != null) {
					final int current = this.current;
					if (current >= 0 && current < images.length) {
						final String fileName = getItemFileName().getString();
						final Image image = images[current];
						// Saving runs on its own thread so this callback returns at once. Success
						// or failure is reported only on System.out.
						new Thread("Сохранение изображения") {
							public void run() {
								System.out.println(new StringBuilder()
								.append("Сохранение изображения в ").append(fileName)
								.append(" …").toString());
								try {
									final int width = image.getWidth();
									final int height = image.getHeight();
									// One ARGB int per pixel. For example, a 240 x 320 image needs
									// 76800 ints.
									final int[] argb = new int[width * height];
									image.getRGB(argb, 0, width, 0, 0, width, height);

									final ImageEncoder imageFile = new PNGEncoder();
									imageFile.setPixels(true, width, height, argb);

									final FileConnection file = (FileConnection) Connector.open(
									"file://".concat(fileName));
									try {
										// The file is deleted first because create() fails on an
										// existing file.
										if (file.exists()) {
											file.delete();
										}
										file.create();
										final OutputStream output = file.openOutputStream();
										try {
											((OutputAdapter) imageFile).saveToOutputStream(output);
										} finally {
											// The stream is closed before the connection, and both
											// are closed even when encoding fails.
											output.close();
										}
									} finally {
										file.close();
									}
									System.out.println(new StringBuilder()
									.append("Изображение успешно сохранено в ")
									.append(fileName).append('.').toString());
								} catch (Exception e) {
									System.out.println(new StringBuilder()
									.append("Ошибка возникла при сохранении изображения в ")
									.append(fileName).append('.').toString());
									e.printRealStackTrace();
								}
							}
						}.start();
					}
				}
			}
			// Both Save and Back on the save screen lead here, so the images screen reappears
			// while the save may still be running.
			DeviceManager.getInstance().getMainDisplay().setCurrent(getScreenImages());
		}
		else if (screen == screenProgress) {
			if (command == commandCancel) {
				cancelSearchProcess();
			}
		}
		else if (screen == screenEmpty) {
			if (command == commandBack) {
				returnToSystem();
			}
		}
	}

	public void commandAction(Command command, Item item) {
		Image[] images = this.images;
		if (images != null) {
			int length = images.length;
			if (length > 0) {
				if (item == itemImagePrev) {
					// Navigation wraps around. With 5 images, "previous" from 0 goes to 4, and
					// "next" from 4 goes to 0.
					current = current == 0 ? length - 1 : current - 1;
					updateScreenImages();
				}
				else if (item == itemImageNext) {
					current = current == length - 1 ? 0 : current + 1;
					updateScreenImages();
				}
			}
		}
	}

	/**
	 * Производит поиск объектов {@link Image} в памяти и сохраняет найденные
	 * в поле {@link #images}, обновляя индикатор процесса через каждые 100
	 * просмотренных объектов.
	 */
	protected void searchProcess() {
		Object[] objects = Memory.getAllObjects();

		Gauge itemProgressBar = getItemProgressBar();

		Vector images = new Vector();
		// A null result from getAllObjects is treated as an empty memory: no loop runs, and the
		// gauge stays at 0.
		final int count = objects == null ? 0 : objects.length;
		// Below 100 objects the gauge keeps its initial maximum of 1. For example, 12345 objects
		// give a maximum of 123.
		if (count >= 100) {
			itemProgressBar.setMaxValue(count / 100);
		}
		Object object;
		for (int i = 0; i < count; i++) {
			// The gauge is updated, and in console mode paused for 100 ms, once per 100 objects.
			// For 12345 objects that is at i = 0, 100, …, 12300, which is 124 pauses.
			if (i % 100 == 0) {
				itemProgressBar.setValue(i / 100);
				if (delay) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printRealStackTrace();
					}
				}
			}
			object = objects[i];
			if (object instanceof Image) {
				images.addElement(object);
			}
		}
		int length = images.size();
		// The field is assigned only when at least one image is found. showFoundScreen checks for
		// both null and empty.
		if (length > 0) {
			images.copyInto(this.images = new Image[length]);
		}
		// Sets the final value, which equals the maximum when count is 100 or more.
		itemProgressBar.setValue(count / 100);
		if (delay) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printRealStackTrace();
			}
		}
	}

	protected void showProgressScreen(Display display) {
		Displayable returnable;
		returnable = getScreenEmpty();
		returnable.setTitle("Любите красить пасхальные яйца?");
		// The empty screen is passed as the screen that follows the alert. showFoundScreen later
		// replaces its title.
		display.setCurrent(getScreenProgress(), returnable);
	}

	protected void showFoundScreen(Display display) {
		// Each new result set is shown from the first image.
		current = 0;
		Image[] images;
		Displayable show;
		if ((images = this.images) != null && images.length > 0) {
			updateScreenImages();
			show = getScreenImages();
		} else {
			show = getScreenEmpty();
		}
		show.setTitle("Изображения");
		display.setCurrent(show);
	}

	protected void execute(String[] arguments, Console console) {
		// поиск с паузами
		delay = true;
		super.execute(arguments, console);
	}

	protected void executeInBackground() {
		// поиск без пауз
		delay = false;
		super.executeInBackground();
	}

	/**
	 * Обновляет экран отображения текущего найденного изображения.
	 */
	private void updateScreenImages() {
		Image[] images;
		int current;

		// Does nothing when there are no images or the index is out of range.
		if ((images = this.images) != null
		&& (current = this.current) >= 0 && current < images.length) {
			int length = images.length;
			getItemImageShow().setImage(images[current]);
			getItemImageNum().setText(new StringBuilder().append(' ')
					.append(current + 1).append(" / ").append(length).toString());
		}
	}

	/**
	 * Возвратить значение изображения, отображающего кнопку «назад».
	 * @return значение изображения, отображающего кнопку «назад»
	 * @see #imagePrev
	 */
	private Image getImagePrev() {
		Image image;
		if ((image = imagePrev) == null) {
			// ARGB 0 gives a fully transparent 24x24 canvas. The glyph is a bar at x 4..8 with a
			// left-pointing triangle, the mirror of getImageNext.
			imagePrev = image = DirectUtils.createImage(24, 24, 0);
			Graphics graphics;
			(graphics = image.getGraphics()).setColor(GLYPH_COLOR);
			graphics.fillTriangle(19, 1, 9, 11, 19, 21);
			graphics.fillRect(4, 1, 5, 21);
		}
		return image;
	}

	/**
	 * Возвратить значение изображения, отображающего кнопку «вперёд».
	 * @return значение изображения, отображающего кнопку «вперёд»
	 * @see #imageNext
	 */
	private Image getImageNext() {
		Image image;
		if ((image = imageNext) == null) {
			// Mirror of getImagePrev about x = 11.5: a right-pointing triangle, with the bar at x
			// 15..19.
			imageNext = image = DirectUtils.createImage(24, 24, 0);
			Graphics graphics;
			(graphics = image.getGraphics()).setColor(GLYPH_COLOR);
			graphics.fillTriangle(4, 1, 14, 11, 4, 21);
			graphics.fillRect(15, 1, 5, 21);
		}
		return image;
	}

	/**
	 * Возвратить значение, определяющее команду сохранения. Ранее введённое
	 * значение возвращается без изменений, в противном случае формируется
	 * команда, ставится в {@link #commandSaveAction} для дальнейшего
	 * использования.
	 * @return существующая либо вновь созданная команда сохранения
	 * @see #commandSaveAction
	 */
	private Command getCommandSaveAction() {
		Command command;
		if ((command = commandSaveAction) == null) {
			command = commandSaveAction = new Command("Сохранить",
					Command.OK, 0);
		}
		return command;
	}

	/**
	 * Возвратить значение, определяющее команду отмены. Ранее введённое
	 * значение возвращается без изменений, в противном случае формируется
	 * команда, ставится в {@link #commandCancel} для дальнейшего использования.
	 * @return существующая либо вновь созданная команда отмены
	 * @see #commandCancel
	 */
	private Command getCommandCancel() {
		Command command;
		if ((command = commandCancel) == null) {
			command = commandCancel = new Command("Отменить", Command.CANCEL, 0);
		}
		return command;
	}

	/**
	 * Возвратить значение, определяющее команду выбора. Ранее
	 * введённое значение возвращается без изменений, в противном случае
	 * формируется команда, ставится в {@link #commandSelect} для дальнейшего
	 * использования.
	 * @return существующая либо вновь созданная команда выбора
	 * @see #commandSelect
	 */
	private Command getCommandSelect() {
		Command command;
		if ((command = commandSelect) == null) {
			command = commandSelect = new Command("Выбрать", Command.OK, 0);
		}
		return command;
	}

	/**
	 * Возвратить значение, определяющее команду сохранения. Ранее введённое
	 * значение возвращается без изменений, в противном случае формируется
	 * команда, ставится в {@link #commandSave} для дальнейшего использования.
	 * @return существующая либо вновь созданная команда сохранения
	 * @see #commandSave
	 */
	private Command getCommandSave() {
		Command command;
		if ((command = commandSave) == null) {
			command = commandSave = new Command("Сохранить…", Command.SCREEN, 0);
		}
		return command;
	}

	/**
	 * Возвратить значение, определяющее команду возврата. Ранее введённое
	 * значение возвращается без изменений, в противном случае формируется
	 * команда, ставится в {@link #commandBack} для дальнейшего использования.
	 * @return существующая либо вновь созданная команда возврата
	 * @see #commandBack
	 */
	private Command getCommandBack() {
		Command command;
		if ((command = commandBack) == null) {
			command = commandBack = new Command("Назад", Command.BACK, 0);
		}
		return command;
	}

	/**
	 * Возвратить значение, определяющее шкалу прогресса поиска. Ранее
	 * введённое значение возвращается без изменений, в противном случае
	 * формируется шкала, ставится в {@link #itemProgressBar} для дальнейшего
	 * использования.
	 * @return существующая либо вновь созданная шкала прогресса
	 * @see #itemProgressBar
	 */
	private Gauge getItemProgressBar() {
		Gauge item;
		if ((item = itemProgressBar) == null) {
			// A non-interactive gauge with a null label, as an Alert indicator requires. Its
			// maximum of 1 is a placeholder until searchProcess sets the real one.
			item = itemProgressBar = new Gauge(null, false, 1, 0);
		}
		return item;
	}

	/**
	 * Возвратить значение, определяющее сообщение с номером изображения в
	 * наборе. Ранее введённое значение возвращается без изменений, в противном
	 * случае формируется сообщение, ставится в
	 * {@link #itemImageNum} для дальнейшего использования.
	 * @return существующее либо вновь созданное сообщение с номером изображения
	 * @see #itemImageNum
	 */
	private StringItem getItemImageNum() {
		StringItem item;
		if ((item = itemImageNum) == null) {
			// Starts with a single space, not empty text. updateScreenImages later writes " 1 /
			// N".
			item = itemImageNum = new StringItem(null, " ");
			item.setLayout(Item.LAYOUT_VCENTER | Item.LAYOUT_EXPAND);
		}
		return item;
	}

	/**
	 * Возвратить значение, определяющее кнопку «назад». Ранее
	 * введённое значение возвращается без изменений, в противном случае
	 * формируется кнопка со значением изображения кнопки, ставится в {@link
	 * #itemImagePrev} для дальнейшего использования.
	 * @return существующая либо вновь созданная кнопка «назад»
	 * @see #itemImagePrev
	 */
	private ImageItem getItemImagePrev() {
		ImageItem item;
		if ((item = itemImagePrev) == null) {
			// Shown as a button with a default command, so selecting it calls
			// commandAction(Command, Item) with this item.
			item = itemImagePrev = new ImageItem(null, getImagePrev(), Item.LAYOUT_VCENTER, null, Item.BUTTON);
			item.setItemCommandListener(this);
			item.setDefaultCommand(getCommandSelect());
		}
		return item;
	}

	/**
	 * Возвратить значение, определяющее кнопку «вперёд». Ранее
	 * введённое значение возвращается без изменений, в противном случае
	 * формируется кнопка со значением изображения кнопки, ставится в {@link
	 * #itemImageNext} для дальнейшего использования.
	 * @return существующая либо вновь созданная кнопка «вперёд»
	 * @see #itemImageNext
	 */
	private ImageItem getItemImageNext() {
		ImageItem item;
		if ((item = itemImageNext) == null) {
			item = itemImageNext = new ImageItem(null, getImageNext(), Item.LAYOUT_VCENTER, null, Item.BUTTON);
			item.setItemCommandListener(this);
			item.setDefaultCommand(getCommandSelect());
		}
		return item;
	}

	/**
	 * Возвратить значение, определяющее элемент показа текущего изображения.
	 * Ранее введённое значение возвращается без изменений, в противном случае
	 * формируется элемент, ставится в {@link #itemImageShow} для дальнейшего
	 * использования.
	 * @return существующий либо вновь созданный элемент показа изображения
	 * @see #itemImageShow
	 */
	private ImageItem getItemImageShow() {
		ImageItem item;
		if ((item = itemImageShow) == null) {
			// Starts a new line, so the image sits below the row of buttons and the counter.
			item = itemImageShow = new ImageItem(null, null, Item.LAYOUT_NEWLINE_BEFORE, null);
		}
		return item;
	}

	/**
	 * Возвратить значение, определяющее текстовое поле для указания имени
	 * создаваемого файла. Ранее введённое значение возвращается без изменений,
	 * в противном случае формируется текстовое поле, ставящееся в {@link
	 * #itemFileName} для дальнейшего использования.
	 * @return существующее либо вновь созданное текстовое поле имени файла
	 * @see #itemFileName
	 */
	private TextField getItemFileName() {
		TextField item;
		if ((item = itemFileName) == null) {
			// At most 128 characters. Constraint 0 allows any text.
			item = itemFileName = new TextField("Имя файла", null, 128, 0);
			item.setLayout(Item.LAYOUT_EXPAND);
		}
		return item;
	}

	/**
	 * Возвратить значение, определяющее экран отображения процесса поиска
	 * изображений. Ранее введённое значение возвращается без изменений, в
	 * противном случае формируется экран, ставящийся в {@link #screenProgress}
	 * для дальнейшего использования.
	 * @return существующий либо вновь созданный экран отображения процесса
	 * @see #screenProgress
	 */
	private Alert getScreenProgress() {
		Alert alert;
		if ((alert = screenProgress) == null) {
			alert = screenProgress = new Alert(null,
					"Поиск изображений в памяти…", null, AlertType.INFO);
			alert.setCommandListener(this);
			alert.addCommand(getCommandCancel());
			alert.setIndicator(getItemProgressBar());
		}
		return alert;
	}

	/**
	 * Возвратить значение, определяющее экран отображения обнаруженных
	 * изображений. Ранее введённое значение возвращается без изменений, в
	 * противном случае формируется экран, ставится в {@link #screenImages} для
	 * дальнейшего использования.
	 * @return существующий либо вновь созданный экран отображения изображений
	 * @see #screenImages
	 */
	private Form getScreenImages() {
		Form form;
		if ((form = screenImages) == null) {
			// The item order gives the layout: previous, next and the counter on one row, then the
			// image.
			form = screenImages = new Form(null,
					new Item[]
					{
							getItemImagePrev(),
							getItemImageNext(),
							getItemImageNum(),
							getItemImageShow()
					});
			form.setCommandListener(this);
			form.addCommand(getCommandBack());
			form.addCommand(getCommandSave());
		}
		return form;
	}

	/**
	 * Возвратить значение, определяющее пустой экран. Ранее введённое
	 * значение возвращается без изменений, в противном случае
	 * формируется экран, ставится в {@link #screenEmpty} для
	 * дальнейшего использования.
	 * @return существующий либо вновь созданный пустой экран
	 * @see #screenEmpty
	 */
	private Form getScreenEmpty() {
		Form form;
		if ((form = screenEmpty) == null) {
			String string = "(нет изображений)";
			StringItem item;
			(item = new StringItem(null, string)).setLayout(Item.LAYOUT_CENTER);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
					Font.SIZE_SMALL);
			item.setFont(font);
			// The preferred width equals the text width, so the item is no wider than its text and
			// LAYOUT_CENTER can center it.
			item.setPreferredSize(font.stringWidth(string), -1);
			form = screenEmpty = new Form(null,
					new Item[]
					{
							item
					});
			form.setCommandListener(this);
			form.addCommand(getCommandBack());
			form.getHorizontalScrollBar().hide();
		}
		return form;
	}

	/**
	 * Возвратить значение, определяющее экран ввода имени файла для сохранения
	 * изображения. Ранее введённое значение возвращается без изменений, в
	 * противном случае формируется экран, ставится в {@link #screenSave} для
	 * дальнейшего использования.
	 * @return существующий либо вновь созданный экран ввода имени файла
	 * @see #screenSave
	 */
	private Form getScreenSave() {
		Form form;
		if ((form = screenSave) == null) {
			form = screenSave = new Form("Сохранить",
					new Item[]
					{
							getItemFileName()
					});
			form.setCommandListener(this);
			form.addCommand(getCommandSaveAction());
			form.addCommand(getCommandBack());
			form.getHorizontalScrollBar().hide();
		}
		return form;
	}
}
