/*
 * Base class with Lombok equals and hashCode over no fields of its own.
 */
package welnevan.web.domain;

import lombok.EqualsAndHashCode;

@EqualsAndHashCode
public abstract class AbstractPrintable {
}
