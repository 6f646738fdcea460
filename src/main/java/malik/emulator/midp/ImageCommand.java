/*
 * A console command that collects every Image among the objects the VM memory reports, lets the
 * user page through them on a form, and writes the chosen one to a PNG file. run(String[]) shows a
 * loading alert with a gauge and starts a thread whose run() scans a memory snapshot in two
 * passes, then switches to the image form. The two commandAction methods move between the loading,
 * browsing and save screens. Those screens, with their commands and items, are built lazily by the
 * getters and set to null on Cancel or Back, so later sessions rebuild them. Saving runs on a
 * separate SaveThread.
 */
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
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.MIDletProxy;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import malik.emulator.fileformats.OutputAdapter;
import malik.emulator.fileformats.graphics.ImageEncoder;
import malik.emulator.fileformats.graphics.png.PNGEncoder;
import malik.emulator.io.cloud.FileOutputStream;
import malik.emulator.media.graphics.GraphicBuffer;
import malik.emulator.vm.Memory;

final class ImageCommand extends ConsoleCommand
implements Runnable, CommandListener, ItemCommandListener, ItemStateListener
{
/**
 * Encodes one image's graphic buffer as PNG and writes it to the given path on its own thread; the
 * outcome is reported only on the console, never back to the command.
 */
private static final class SaveThread extends Thread
  {
  private Image image;
  private String fileName;

  SaveThread(Image image, String fileName)
    {
    super("Сохранение изображения…");

    this.image = image;
    this.fileName = fileName;
    }

  public void run()
    {
    final String fileName = this.fileName;
    final GraphicBuffer buffer = this.image.getBuffer();

    try
      {
      System.out.println(
        "Сохранение изображения в файл " + fileName + '…');

      ImageEncoder encoder;
      encoder = new PNGEncoder();
      encoder.setPixels(true, buffer.getWidth(), buffer.getHeight(),
        buffer.getPixels());

      FileOutputStream stream;
      stream = new FileOutputStream(fileName);
      // The open is checked before any encoded data is written, and the finally block closes the
      // stream whether or not saving succeeds.
      stream.checkOpenError();
      try
        { ((OutputAdapter)encoder).saveToOutputStream(stream); }
      finally
        { stream.close(); }

      System.out.println(
        "Сохранение изображения в файл " + fileName + " успешно завершено.");
      }
    catch(IOException e)
      {
      e.printStackTrace();
      System.out.println(
        "Сохранение изображения в файл " + fileName + " завершено с ошибками.");
      }
    }
  }

/**
 * Set by Cancel on the loading screen; the scanning thread polls it on every element and stops
 * without changing screens.
 */
private boolean terminated;
/**
 * Position of the shown image in allImages; reset to 0 after each scan and wrapped around the list
 * length by the prev/next buttons.
 */
private int imageIndex;
/**
 * Images gathered by the last completed scan; null after Cancel or Back.
 */
private Image[] allImages;
/**
 * The commands, items and screens below are created on demand by the getters. Back clears all of
 * them, while Cancel clears only the loading alert, its gauge and its command.
 */
private Command commandCancel;
private Command commandBack;
private Command commandSaveDialog;
private Command commandSaveToFile;
private Gauge itemLoadingProgress;
private ImageItem itemCurrentImage;
private Item itemPrevImage;
private Item itemNextImage;
private TextField itemFileNamePNG;
private Alert screenLoading;
private Form screenImages;
private Form screenSavePNG;

ImageCommand()
  { super("изображения"); }

/**
 * Clears the cancel flag, resets the gauge (creating it if needed), shows the loading alert and
 * hands the scan to run() on a new thread, so this method returns at once; the arguments are
 * ignored.
 */
public void run(final String[] arguments)
  {
  this.terminated = false;

  this.getItemLoadingProgress().setValue(0);
  MIDletProxy.getInstance().
    getEmulatorScreen().setCurrent(this.getScreenLoading());

  final Thread thread;
  thread = new Thread(this, "Поиск изображений…");
  thread.start();
  }

/**
 * The scanning thread keeps the gauge it sees at entry, and does nothing if none exists. The gauge
 * range is 0..32: the first pass shows (i*16)/length, the second adds 16. With 1000 objects, i =
 * 500 gives 8000/1000 = 8 in the first pass and 24 in the second.
 */
public void run()
  {
  Gauge progress;
  progress = this.itemLoadingProgress;
  if(progress == null)
    return;

  final Object[] memory;
  // Both passes walk this same array, so the count from the first pass sizes the list that the
  // second fills.
  memory = Memory.getAllObjects();

  final int memoryLength;
  memoryLength = memory.length;

  int imagesCount;
  imagesCount = 0;

  // the first pass counts the images and fills the first half of the gauge
  int i;
  for(i = 0; i < memoryLength; i++)
    {
    // Cancel sets this flag and drops the gauge. The scan then stops without switching screens,
    // also when a new run has cleared the flag and made its own gauge meanwhile.
    if(this.terminated || progress != this.itemLoadingProgress)
      return;

    if(memory[i] instanceof Image)
      imagesCount++;

    progress.setValue((i << 4) / memoryLength);
    }

  final Image[] imagesList;
  imagesList = new Image[imagesCount];

  // the second pass collects them and fills the second half
  imagesCount = 0;
  for(i = 0; i < memoryLength; i++)
    {
    if(this.terminated || progress != this.itemLoadingProgress)
      return;

    Object current;
    if((current = memory[i]) instanceof Image)
      {
      imagesList[imagesCount] = (Image)current;
      imagesCount++;
      }

    progress.setValue((i << 4) / memoryLength + 16);
    }

  // Set to 32 explicitly because the second pass tops out at 31: ((length-1)*16)/length is at most
  // 15, plus 16.
  progress.setValue(32);
  this.imageIndex = 0;
  this.allImages = imagesList;
  MIDletProxy.getInstance().
    getEmulatorScreen().setCurrent(this.getScreenImages());

  ImageItem currentImage;
  // getScreenImages creates itemCurrentImage on first use; with no images the item is left without
  // an image.
  if(imagesCount > 0 && (currentImage = this.itemCurrentImage) != null)
    currentImage.setImage(imagesList[0]);
  }

/**
 * Dispatches by screen and command identity: Cancel on the loading alert, Back or Save… on the
 * image form, and either command on the save form.
 */
public void commandAction(final Command command, final Displayable screen)
  {
  final Display display;
  display = MIDletProxy.getInstance().getEmulatorScreen();

  if(screen == this.screenLoading && command == this.commandCancel)
    {
    this.terminated = true;
    this.allImages = null;

    this.commandCancel = null;
    this.itemLoadingProgress = null;
    this.screenLoading = null;

    display.setCurrent(this.getConsoleScreen());
    }
  else if(screen == this.screenImages)
    {
    // The save dialog opens only when the index points at an existing image, so an empty result
    // never reaches the save form.
    if(command == this.commandSaveDialog &&
      this.imageIndex < this.allImages.length)
      display.setCurrent(this.getScreenSavePNG());
    else if(command == this.commandBack)
      {
      // Back releases the image array and every lazily built object, so the next run starts from
      // scratch.
      this.allImages = null;

      this.commandCancel = null;
      this.commandBack = null;
      this.commandSaveDialog = null;
      this.commandSaveToFile = null;
      this.itemLoadingProgress = null;
      this.itemCurrentImage = null;
      this.itemPrevImage = null;
      this.itemNextImage = null;
      this.itemFileNamePNG = null;
      this.screenLoading = null;
      this.screenImages = null;
      this.screenSavePNG = null;

      display.setCurrent(this.getConsoleScreen());
      }
    }
  else if(screen == this.screenSavePNG)
    {
    // The Back command is shared with the image form. Both commands here return to the image form,
    // and only Save also starts a SaveThread with the typed name and the current image.
    display.setCurrent(this.getScreenImages());

    if(command == this.commandSaveToFile)
      {
      final String fileName;
      fileName = this.itemFileNamePNG.getString();

      final int idx;
      if((idx = this.imageIndex) < this.allImages.length)
        (new SaveThread(this.allImages[idx], fileName)).start();
      }
    }
  }

/**
 * Handles the prev/next buttons, whose default command is List.SELECT_COMMAND. Adding len - 1
 * before the modulo steps backwards without going negative: with 5 images, previous from 0 gives
 * (0 + 4) % 5 = 4, and next from 4 gives 0.
 */
public void commandAction(final Command command, final Item item)
  {
  final Image[] list;
  final int len;

  if(command == List.SELECT_COMMAND && (len = (list = this.allImages).length) > 0)
    {
    final int idx;
    if(item == this.itemPrevImage)
      this.imageIndex = idx = (this.imageIndex + len - 1) % len;
    else if(item == this.itemNextImage)
      this.imageIndex = idx = (this.imageIndex + 1) % len;
    else return;

    this.itemCurrentImage.setImage(list[idx]);
    }
  }

/**
 * Keeps Save on the save form only while the file name is non-empty: an empty string removes the
 * command, any other result, null included, adds it back.
 */
public void itemStateChanged(Item item)
  {
  TextField field;
  field = this.itemFileNamePNG;

  if(item == field)
    {
    final String fileName;

    if((fileName = field.getString()) != null && fileName.length() <= 0)
      this.screenSavePNG.
        removeCommand(this.commandSaveToFile);
    else this.screenSavePNG.
        addCommand(this.commandSaveToFile);
    }
  }

/**
 * Each getter returns its cached object or creates and caches it on the first call, so repeated
 * calls give the same instance until a listener clears the field.
 */
private Command getCommandCancel()
  {
  Command result;
  result = this.commandCancel;

  if(result == null)
    result = this.commandCancel =
      new Command("Отмена", Command.CANCEL, 0);

  return result;
  }

private Command getCommandBack()
  {
  Command result;
  result = this.commandBack;

  if(result == null)
    result = this.commandBack =
      new Command("Назад", Command.BACK, 0);

  return result;
  }

private Command getCommandSaveDialog()
  {
  Command result;
  result = this.commandSaveDialog;

  if(result == null)
    result = this.commandSaveDialog =
      new Command("Сохранить…", Command.SCREEN, 0);

  return result;
  }

private Command getCommandSaveToFile()
  {
  Command result;
  result = this.commandSaveToFile;

  if(result == null)
    result = this.commandSaveToFile =
      new Command("Сохранить", Command.OK, 0);

  return result;
  }

private Gauge getItemLoadingProgress()
  {
  Gauge result;
  result = this.itemLoadingProgress;

  // A non-interactive gauge with maximum 32, matching the two 16-step halves of the scan.
  if(result == null)
    result = this.itemLoadingProgress =
      new Gauge(null, false, 32, 0);

  return result;
  }

private Displayable getScreenLoading()
  {
  Alert result;
  result = this.screenLoading;

  // Building the alert also creates the cancel command and the gauge if they are missing, and
  // registers this as its command listener.
  if(result == null)
    result = this.screenLoading = new Alert("Любите красить пасхальные яйца?",
      null, null, this.getCommandCancel(), this, "Поиск изображений…", null,
      AlertType.INFO, this.getItemLoadingProgress());

  return result;
  }

private Displayable getScreenImages()
  {
  Form result;
  result = this.screenImages;

  if(result == null)
    {
    final Font font;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    // The image item and both buttons are stored into fields while the form is built. The buttons
    // get this as item command listener, with SELECT_COMMAND as the default command that
    // commandAction(Command, Item) checks for.
    result = this.screenImages = new Form("Изображения", null,
      new Command[]
        {
        this.getCommandBack(),
        this.getCommandSaveDialog(),
        }, this, new Item[]
        {
        this.itemCurrentImage = new ImageItem(null, null, Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_CENTER, null),
        this.itemPrevImage = new StringItem(Item.LAYOUT_CENTER, -1, -1,
          null, null, List.SELECT_COMMAND, this, "< предыдущее", font, Item.BUTTON),
        this.itemNextImage = new StringItem(Item.LAYOUT_CENTER, -1, -1,
          null, null, List.SELECT_COMMAND, this, "следующее >", font, Item.BUTTON)
        }, null);
    }

  return result;
  }

private Displayable getScreenSavePNG()
  {
  Form result;
  result = this.screenSavePNG;

  if(result == null)
    {
    // This is passed as item state listener, so edits in the file name field reach
    // itemStateChanged; the field starts with a default path and accepts up to 32 characters.
    result = this.screenSavePNG =
      new Form("Сохранить", null, new Command[]
        {
        this.getCommandSaveToFile(), this.getCommandBack(),
        }, this, new Item[]
        {
        this.itemFileNamePNG =
          new TextField("Имя файла", "/имя.png", 32, TextField.ANY),
        }, this);

    // Stretches the field to the form's width; -1 leaves the height to the item.
    this.itemFileNamePNG.setPreferredSize(result.getWidth(), -1);
    }

  return result;
  }
}
