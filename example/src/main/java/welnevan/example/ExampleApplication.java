/*
 * Spring Boot entry point for a demo service. On startup a command-line runner loads config from a
 * folder, passing a listener that logs changes, and then stores five sample items.
 */
package welnevan.example;

import welnevan.config.config.ConfigTools3;

import java.time.LocalDate;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

/**
 * A small service on the library: scanning {@code welnevan} makes Spring create EnvironmentUtil
 * and GlobalExceptionHandler.
 */
@SpringBootApplication(scanBasePackages = "welnevan")
public class ExampleApplication {

    private static final Logger logger = LoggerFactory.getLogger(ExampleApplication.class);

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    CommandLineRunner start(ItemRepository repository, @Value("${example.config-dir:config}") String configDir) {
        return args -> {
            // Config loads before any item is saved, and every reported change is logged with its
            // key, old value and new value.
            ConfigTools3.load(configDir, (key, oldValue, newValue) -> logger.info("config change {}: {} -> {}", key, oldValue, newValue));
            // saveAll stores all five in one call; their ids come from @GeneratedValue.
            repository.saveAll(List.of(
                    new Item("apple", 3, LocalDate.of(2024, 1, 10)),
                    new Item("banana", 2, LocalDate.of(2024, 2, 20)),
                    new Item("cherry", 8, LocalDate.of(2024, 3, 30)),
                    new Item("date", 8, LocalDate.of(2024, 4, 5)),
                    new Item("elderberry", 12, LocalDate.of(2024, 5, 15))));
        };
    }
}
