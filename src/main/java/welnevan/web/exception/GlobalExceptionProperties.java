package welnevan.web.exception;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "welnevan.exception.handler")
public class GlobalExceptionProperties {

  private boolean printableDetails = false;
}
