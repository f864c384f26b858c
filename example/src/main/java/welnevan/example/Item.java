/*
 * JPA entity for a priced, dated item whose id the database generates. It has no setters, so its
 * values come only from the public constructor or from JPA itself.
 */
package welnevan.example;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

import java.time.LocalDate;

@Entity
public class Item {

    @Id
    @GeneratedValue
    private Long id;

    /**
     * The OpenAPI schema for name carries the extension x-bik-flexfilter with indexable set to
     * true.
     */
    @Schema(extensions = @Extension(name = "x-bik-flexfilter", properties = @ExtensionProperty(name = "indexable", value = "true")))
    private String name;

    private Integer price;

    private LocalDate created;

    /**
     * JPA needs this to build instances when it loads rows.
     */
    protected Item() {
    }

    public Item(String name, Integer price, LocalDate created) {
        this.name = name;
        this.price = price;
        this.created = created;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getPrice() {
        return price;
    }

    public LocalDate getCreated() {
        return created;
    }
}
