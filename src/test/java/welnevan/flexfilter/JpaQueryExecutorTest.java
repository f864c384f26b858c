package welnevan.flexfilter;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import welnevan.flexfilter.core.QuerySqlParser;
import welnevan.flexfilter.model.ParameterizedQueryRequest;
import welnevan.flexfilter.model.QueryRequest;
import welnevan.flexfilter.model.QueryResult;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.time.LocalDate;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import net.sf.jsqlparser.JSQLParserException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigurationPackage;
import org.springframework.boot.test.autoconfigure.orm.jpa.DataJpaTest;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

@DataJpaTest
class JpaQueryExecutorTest {

    @SpringBootConfiguration
    @AutoConfigurationPackage
    @EnableJpaRepositories(considerNestedRepositories = true)
    static class App {
    }

    @Entity
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class Item {
        @Id
        private Long id;
        @Schema(extensions = @Extension(name = "x-bik-flexfilter", properties = @ExtensionProperty(name = "indexable", value = "true")))
        private String name;
        private Integer price;
        private LocalDate created;
        private String category;
        private String secret;
        private Double weight;
    }

    interface ItemRepository extends JpaRepository<Item, Long>, JpaSpecificationExecutor<Item> {
    }

    @Autowired
    ItemRepository repository;

    JpaQueryExecutor<Item> executor;

    @BeforeEach
    void setUp() {
        repository.saveAll(List.of(
                new Item(1L, "apple", 10, LocalDate.of(2024, 1, 5), "fruit", "s", 0.2),
                new Item(2L, "banana", 20, LocalDate.of(2024, 2, 10), "fruit", "s", 0.15),
                new Item(3L, "carrot", 30, LocalDate.of(2024, 3, 15), "chef's veg", "s", 0.1),
                new Item(4L, "donut", 10, LocalDate.of(2024, 4, 20), null, "s", 0.1),
                new Item(5L, "avocado", 20, LocalDate.of(2024, 5, 25), null, "s", 0.3)));
        executor = new JpaQueryExecutor<>(repository, Item.class, Set.of("id", "price", "created", "category", "cost", "weight"),
                Map.of("cost", "price"));
    }

    private List<String> names(QueryResult<Item> result) {
        return result.getResult().stream().map(Item::getName).toList();
    }

    private QueryResult<Item> where(String where) throws Exception {
        QueryRequest request = new QueryRequest();
        request.setWhere(where);
        request.setSort("id");
        return executor.execute(request);
    }

    @Test
    void executeFiltersPagesAndSortsOnEveryField() throws Exception {
        QueryRequest request = new QueryRequest();
        request.setWhere("(category = 'fruit' OR category IS NULL) AND NOT price = 30"
                + " AND created BETWEEN '2024-01-01' AND '2024-12-31' AND id IN (1, 2, 4, 5)");
        request.setSort("price, name");
        request.setAscending(false);
        request.setSize(2);
        QueryResult<Item> first = executor.execute(request);
        request.setPage(2);

        QueryResult<Item> result = executor.execute(request);

        assertThat(names(first)).containsExactly("banana", "avocado");
        assertThat(names(result)).containsExactly("donut", "apple");
        assertThat(result.getTotalCount()).isEqualTo(4);
        assertThat(result.getPageCount()).isEqualTo(2);
        assertThat(result.isPageRequest()).isTrue();
        assertThat(result.isSorted()).isTrue();
        assertThat(result.isCacheable()).isFalse();
    }

    @Test
    void executeParameterizedBindsListsAndDates() throws Exception {
        ParameterizedQueryRequest request = new ParameterizedQueryRequest();
        request.setWhereTemplate("name IN (:names) AND created > :day");
        request.setParameters(Map.of("names", List.of("apple", "carrot", "avocado"), "day", "2024-02-01"));

        assertThat(names(executor.executeParameterized(request))).containsExactlyInAnyOrder("carrot", "avocado");

        request.setWhereTemplate("category = :category AND category IN (:categories)");
        request.setParameters(Map.of("category", "chef's veg", "categories", List.of("chef's veg")));
        assertThat(names(executor.executeParameterized(request))).containsExactly("carrot");
    }

    @Test
    void comparisonsMappingAndCacheability() throws Exception {
        assertThat(names(where("created >= '2024-03-15' AND created < '2024-05-01'"))).containsExactly("carrot", "donut");
        assertThat(names(where("cost > 25"))).containsExactly("carrot");
        assertThat(names(where("price != 20 AND category IS NOT NULL"))).containsExactly("apple", "carrot");
        assertThat(names(where("id NOT IN (1, 2, 3) OR price <= 10"))).containsExactly("apple", "donut", "avocado");
        assertThat(names(where("price NOT BETWEEN 15 AND 35"))).containsExactly("apple", "donut");
        assertThat(names(where("category = 'chef''s veg' AND category IN ('chef''s veg')"))).containsExactly("carrot");
        assertThat(names(where("weight = 0.1"))).containsExactly("carrot", "donut");

        QueryResult<Item> equalities = where("category = 'fruit' OR name = 'carrot'");
        assertThat(names(equalities)).containsExactly("apple", "banana", "carrot");
        assertThat(equalities.isCacheable()).isTrue();
        assertThat(equalities.isPageRequest()).isFalse();
    }

    @Test
    void rejectsFieldsOperatorsAndTextItCannotHandle() {
        assertThatThrownBy(() -> where("secret = 's'")).isInstanceOf(SecurityException.class);
        assertThatThrownBy(() -> where("price = 10 OR secret = 's'")).isInstanceOf(SecurityException.class);
        assertThatThrownBy(() -> where("category LIKE 'f%'")).isInstanceOf(UnsupportedOperationException.class);
        assertThatThrownBy(() -> where("(price = 1")).isInstanceOf(JSQLParserException.class);
    }

    @Test
    void parseReplacesEachPlaceholderWhole() throws Exception {
        Map<String, Object> parameters = new LinkedHashMap<>();
        parameters.put("id", 1);
        parameters.put("idx", "O'Neil");
        assertThat(QuerySqlParser.parse("id = :id OR id = :idx", parameters))
                .hasToString("id = '1' OR id = 'O''Neil'");
    }
}
