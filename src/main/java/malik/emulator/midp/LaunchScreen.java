/*
 * A canvas shown while a MIDlet starts. It paints a framed, centered message, and on its first
 * paint queues itself as an event, so that run() later prepares the system GUI and starts the
 * given MIDlet class.
 */
package malik.emulator.midp;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.MIDletProxy;

import malik.emulator.application.Run;

public class LaunchScreen extends Canvas implements Runnable
{
private static final String[] LINES =
  {
  "Приложение",
  "запускается…",
  };

private boolean eventPushed;
private Class midletClass;
private SystemGUI owner;

public LaunchScreen(final SystemGUI owner, final Class midletClass)
  {
  super(true, null, null, null, null, null, false);

  this.midletClass = midletClass;
  this.owner = owner;
  }

public void run()
  {
  this.owner.prepareForStartMIDlet();
  MIDletProxy.getInstance().startMIDlet(this.midletClass);
  }

/**
 * The box is sized from the widest line and the total line height and centered horizontally. Its
 * top is set so that the space below the text is half the side margin.
 */
protected void paint(final Graphics render)
  {
  final Font font;
  font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

  int w;
  w = 0;

  final String[] lines;
  final int len;

  int i;
  i = len = (lines = LINES).length;
  while(i-- > 0)
    {
    final int lineWidth;
    if(w < (lineWidth = font.stringWidth(lines[i])))
      w = lineWidth;
    }

  final int fontHeight;
  final int h;
  h = len * (fontHeight = font.getHeight());

  render.setFont(font);
  render.setColor(0x000000);

  render.fillRect(0, 0, this.getWidth(), this.getHeight());
  render.setColor(0xffffff);

  final int left;
  int top;
  render.drawRoundRect((left = (this.getWidth() - w) / 2) - 8,
    (top = this.getHeight() - h - left / 2) - 8, w + 16, h + 16, 8, 8);

  int x;
  x = left + w / 2;

  for(i = 0; i < len; i++)
    {
    render.drawString(lines[i], x, top, Graphics.TOP | Graphics.HCENTER);
    top += fontHeight;
    }

  // The flag makes repeated repaints queue the start only once.
  if(!this.eventPushed)
    {
    this.eventPushed = true;
    Run.getInstance().setEvent(this);
    }
  } 
}
