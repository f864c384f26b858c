package welnevan.web.exception;

import welnevan.web.domain.ApiResponse;

/**
 * Implemented by the service's beans; {@link GlobalExceptionHandler} hands an exception to the one
 * whose type is the exception's simple class name.
 */
public interface ExceptionHandlerStrategy {

  /**
   * Must equal the exception's simple class name exactly, e.g. "IllegalStateException".
   */
  String getExceptionType();

  ApiResponse<Object> handle(Exception exception, GlobalExceptionProperties properties);
}
