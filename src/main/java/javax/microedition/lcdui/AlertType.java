/*
 * Alert kinds as four shared instances told apart only by identity; the protected constructor lets
 * subclasses add more.
 */
package javax.microedition.lcdui;

public class AlertType {
	public static final AlertType INFO = new AlertType();
	public static final AlertType WARNING = new AlertType();
	public static final AlertType ERROR = new AlertType();
	public static final AlertType CONFIRMATION = new AlertType();

	protected AlertType() {
	}
}
