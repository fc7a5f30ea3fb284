// Stands in for androidx.renderscript's RSRuntimeException.
package androidx.renderscript;

public class RSRuntimeException extends RuntimeException {
  public RSRuntimeException(String message) {
    super(message);
  }
}
