/*
 * Turns exceptions escaping Spring MVC controllers into ApiResponse bodies sent with HTTP 200, so
 * callers read the failure from the body's error code and message. When the root context
 * refreshes, every ExceptionHandlerStrategy bean is collected into a map keyed by its
 * getExceptionType string. Each handler method looks up that map with the simple name of the
 * exception class it declares and, if a strategy is found, delegates to it with the shared
 * properties. Otherwise it builds a default response from EAppApiErrCode. The advice is active
 * only when welnevan.exception.handler.domain is "vvf" or unset.
 */
package welnevan.web.exception;

import welnevan.web.domain.ApiBaseResponse;
import welnevan.web.domain.ApiException;
import welnevan.web.domain.ApiResponse;
import welnevan.web.domain.EAppApiErrCode;

import jakarta.servlet.http.HttpServletRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.core.annotation.Order;
import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.validation.BindException;
import org.springframework.web.HttpMediaTypeNotSupportedException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Global Exception Handler with Strategy Pattern
 *
 * <p/>
 * current implement {@link ApplicationListener} interface, called by the
 * Spring's extension point {@code ContextRefreshedEvent} is triggered when
 * the {@code ApplicationContext} is initialized or refreshed.
 */
@Slf4j
@RequiredArgsConstructor
@Order(0)
@ControllerAdvice
@EnableConfigurationProperties(GlobalExceptionProperties.class)
@ConditionalOnProperty(prefix = "welnevan.exception.handler", name = "domain", matchIfMissing = true, havingValue = "vvf")
public class GlobalExceptionHandler implements ApplicationListener<ContextRefreshedEvent> {

  /**
   * Used only to find strategy beans at refresh time.
   */
  private final ApplicationContext applicationContext;
  /**
   * Replaced as a whole by initExceptionHandlers and empty until then. Requests served before the
   * first root refresh, or after a failed init, all take the default branches.
   */
  private Map<String, ExceptionHandlerStrategy> exceptionHandlers = new HashMap<>();
  /**
   * Passed to each strategy, and read for printableDetails in the validation defaults.
   */
  private final GlobalExceptionProperties globalExceptionProperties;

  @Override
  public void onApplicationEvent(ContextRefreshedEvent event) {
    // Refresh events from child contexts also reach listeners in the parent, so this check limits
    // loading to the root context's refresh. A later root refresh reloads the map.
    if (event.getApplicationContext().getParent() == null) {
      initExceptionHandlers(); // init once spring context
    }
  }

  public void initExceptionHandlers() {
    log.info("Initializing exception handlers");
    try {
            // Keys must match the simple class names used in the lookups below, for example
            // "BindException", or the strategy is never consulted. When two beans report the same
            // key, the one met first in the bean map is kept and the other is logged and dropped.
            exceptionHandlers = applicationContext.getBeansOfType(ExceptionHandlerStrategy.class).values().stream()
                    .collect(Collectors.toMap(ExceptionHandlerStrategy::getExceptionType, Function.identity(),
                            (existing, replacement) -> {
                                log.warn(
                                        "Duplicate exception handler found for type: {}",
                                        existing.getExceptionType());
                                return existing;
                            }));
      if (null == exceptionHandlers) exceptionHandlers = new HashMap<>();
      exceptionHandlers
              .forEach((key, value) -> log.info("Exception handler found for type: {}", key));
    } catch (Exception e) {
      // Init failures are logged, not rethrown, so startup continues and the map keeps its
      // previous contents.
      log.error("Exception handler init error", e);
    }
  }

  // handle:request param missing
  @ExceptionHandler(value = MissingServletRequestParameterException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiBaseResponse missingParam(MissingServletRequestParameterException exception) {
    log.error("Handling MissingServletRequestParameterException: {}", exception.getMessage());
    // The key is the declared class name, not the runtime class of the thrown exception; this
    // holds for every handler below.
    var handler = exceptionHandlers
            .get(MissingServletRequestParameterException.class.getSimpleName());
    if (handler != null) {
      // The strategy's response is returned as is, with no default fields filled in here.
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default render
      ApiResponse<Object> apiResponse = new ApiResponse<>();
      apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
      apiResponse.setMessage(EAppApiErrCode.INVALID_PARAMS.getDesc());
      return apiResponse;
    }
  }

  // handle:parse json error
  @ExceptionHandler(value = HttpMessageNotReadableException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiBaseResponse httpMessageNotReadable(HttpMessageNotReadableException exception) {
    log.error("Handling HttpMessageNotReadableException: {}", exception.getMessage());
      var handler =
            exceptionHandlers.get(HttpMessageNotReadableException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default render
      ApiResponse<Object> apiResponse = new ApiResponse<>();
      // Unreadable bodies, such as malformed JSON, default to the server-internal-error code
      // rather than invalid-params.
      apiResponse.setErrCode(EAppApiErrCode.SERVER_INTERNAL_ERROR.getCode());
      apiResponse.setMessage(EAppApiErrCode.SERVER_INTERNAL_ERROR.getDesc());
      return apiResponse;
    }
  }

  // handle:mediaType unsupported error
  @ExceptionHandler(value = HttpMediaTypeNotSupportedException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiBaseResponse httpMediaTypeNotSupport(HttpMediaTypeNotSupportedException exception) {
    log.error("Handling HttpMediaTypeNotSupportedException: {}", exception.getMessage());
    var handler =
        exceptionHandlers.get(HttpMediaTypeNotSupportedException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default render
      ApiResponse<Object> apiResponse = new ApiResponse<>();
      apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
      apiResponse.setMessage(EAppApiErrCode.INVALID_PARAMS.getDesc());
      return apiResponse;
    }
  }

  // handle:method illegal error
  @ExceptionHandler(value = HttpRequestMethodNotSupportedException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiResponse methodNotSupport(HttpServletRequest request, HttpRequestMethodNotSupportedException exception) {
    // Logs the request's method and URI instead of the exception message.
    log.error("Unsupported HTTP method: {} {}", request.getMethod(), request.getRequestURI());
      var handler =
            exceptionHandlers.get(HttpRequestMethodNotSupportedException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default render
      ApiResponse<Object> apiResponse = new ApiResponse<>();
      apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
      apiResponse.setMessage(EAppApiErrCode.INVALID_PARAMS.getDesc());
      return apiResponse;
    }
  }

  /** handle method at which argument not validate. */
  @ExceptionHandler(value = MethodArgumentNotValidException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiResponse<Object> methodArgumentNotValidException(MethodArgumentNotValidException exception) {
    log.error("Handling MethodArgumentNotValidException: {}", exception.getMessage());
    var handler = exceptionHandlers
            .get(MethodArgumentNotValidException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default handler
      if (globalExceptionProperties.isPrintableDetails()) {
        String msg =
            exception.getBindingResult().getFieldErrors().stream()
                .map((n -> String.format("%s: %s", n.getField(), n.getDefaultMessage())))
                .reduce((x, y) -> String.format("%s; %s", x, y))
                .orElse("Param invalid");
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
        apiResponse.setMessage(msg);
        return apiResponse;
      } else {
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
        apiResponse.setMessage(EAppApiErrCode.INVALID_PARAMS.getDesc());
        return apiResponse;
      }
    }
  }

  /** Bind exception handler. */
  @ExceptionHandler(value = BindException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiResponse<Object> bindException(BindException exception) {
    log.error("Handling BindException: {}", exception.getMessage());
    // Spring picks the handler whose declared type is closest to the thrown one. A
    // MethodArgumentNotValidException therefore goes to the handler above even though it is also a
    // BindException. This handler sees other binding failures, such as query or form parameters
    // bound to an object.
    var handler = exceptionHandlers.get(BindException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default handler
      if (globalExceptionProperties.isPrintableDetails()) {
        String msg =
            exception.getBindingResult().getFieldErrors().stream()
                .map((n -> String.format("%s: %s", n.getField(), n.getDefaultMessage())))
                .reduce((x, y) -> String.format("%s; %s", x, y))
                .orElse("Param invalid");
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
        apiResponse.setMessage(msg);
        return apiResponse;
      } else {
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setErrCode(EAppApiErrCode.INVALID_PARAMS.getCode());
        apiResponse.setMessage(EAppApiErrCode.INVALID_PARAMS.getDesc());
        return apiResponse;
      }
    }
  }

  /**
   * Handler for {@link ApiException} thrown from business logic.
   */
  @ExceptionHandler(value = ApiException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiResponse<Object> businessException(ApiException exception) {
    log.error("Business exception - Code: {}, Message: {}", exception.getErrCode(), exception.getMessage());
    var handler = exceptionHandlers.get(ApiException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default handler
      ApiResponse<Object> apiResponse = new ApiResponse<>();
      // Without a strategy, the exception's own code and message are returned to the client
      // unchanged.
      apiResponse.setErrCode(exception.getErrCode());
      apiResponse.setMessage(exception.getMessage());
      return apiResponse;
    }
  }

  /**
   * Handler for exceptions thrown unintentionally.<br>
   * NullPointerException for instance will be thrown by java.<br>
   * Other Cases like {@link IllegalArgumentException} & {@link NumberFormatException} can be handled here as well.
   */
  @ExceptionHandler(value = RuntimeException.class)
  @ResponseBody
  @ResponseStatus(value = HttpStatus.OK)
  public ApiResponse<Object> runtimeException(RuntimeException exception) {
    // Passing the exception after the single placeholder makes SLF4J log its stack trace as well.
    // The other handlers log only the message.
    log.error("Handling RuntimeException: {}", exception.getMessage(), exception);
    // Acts as the catch-all for runtime exceptions with no closer handler. A NullPointerException,
    // for instance, still looks up the "RuntimeException" key.
    var handler = exceptionHandlers.get(RuntimeException.class.getSimpleName());
    if (handler != null) {
      return handler.handle(exception, globalExceptionProperties);
    } else {
      // default handler
      ApiResponse<Object> apiResponse = new ApiResponse<>();
      // The default hides the exception's message and returns only the generic server-error code
      // and description.
      apiResponse.setErrCode(EAppApiErrCode.SERVER_INTERNAL_ERROR.getCode());
      apiResponse.setMessage(EAppApiErrCode.SERVER_INTERNAL_ERROR.getDesc());
      return apiResponse;
    }
  }
}
