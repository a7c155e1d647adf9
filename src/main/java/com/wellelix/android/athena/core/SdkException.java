package com.wellelix.android.athena.core;

/**
 * General SDK exception class.  Extends from runtime exception to avoid
 * having to declare it all over the place.
 */
public final class SdkException extends RuntimeException
{
  /**
   * Kept in this class's own field rather than passed to super; getMessage() falls back to it.
   */
  private Exception cause = null;


  /**
   * Creates a new instance of this class with no message or root cause.
   */
  public SdkException()
  {
  }

  /**
   * Creates a new instance of this class with a relevant message.
   * 
   * @param msg displayed by {@link #getMessage()}
   */
  public SdkException(String msg)
  {
    super(msg);
  }

  /**
   * Creates a new instance of this class encapsulating a pre-existing exception.
   * 
   * @param cause pre-existing Exception
   */
  public SdkException(Exception cause)
  {
    this.cause = cause;
  }


  /**
   * Returns the exception message, or that of the root cause.
   * 
   * @see java.lang.Exception#getMessage()
   */
  @Override
  public String getMessage()
  {
    String msg = super.getMessage();

    // An explicit message takes precedence. The cause's message is used only when there is none,
    // as with the SdkException(Exception) constructor.
    if (msg == null && cause != null)
      msg = cause.getMessage();

    return msg;
  }

}
