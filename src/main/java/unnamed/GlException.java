/*
 * Exception for GL errors, tagged "GLException" with the caller's text.
 */
package unnamed;

public class GlException extends DetailedException {
	public GlException(String errorText) {
		super("GLException", errorText);
	}
}
