package welnevan.web;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import welnevan.utils.EnvironmentUtil;
import welnevan.web.domain.ApiBaseResponse;
import welnevan.web.domain.ApiException;
import welnevan.web.domain.ApiPagingResponse;
import welnevan.web.domain.ApiResponse;
import welnevan.web.domain.EAppApiErrCode;
import welnevan.web.errormsg.ErrorMessageUtils;
import welnevan.web.exception.ExceptionHandlerStrategy;
import welnevan.web.exception.GlobalExceptionHandler;
import welnevan.web.exception.GlobalExceptionProperties;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.autoconfigure.web.servlet.WebMvcTest;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Component;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@WebMvcTest(properties = {"welnevan.exception.handler.printable-details=true",
        "shop.fr.1001=Erreur shop", "shop.en.1002=Shop error", "fr.1003=Erreur", "en.1004=Error"})
class WebTest {

    @SpringBootConfiguration
    @Import({GlobalExceptionHandler.class, EnvironmentUtil.class, Api.class})
    static class App {
    }

    @RestController
    static class Api {
        @GetMapping("/business")
        String business() {
            throw new ApiException(4242, "No such order");
        }

        @GetMapping("/param")
        String param(@RequestParam String name) {
            return name;
        }

        @GetMapping("/runtime")
        String runtime() {
            throw new IllegalStateException("broken");
        }

        @GetMapping("/bind")
        String bind(Form form) {
            return "bound";
        }
    }

    static class Form {
        public int age;

        public void setAge(int age) {
            this.age = age;
        }
    }

    @Autowired
    MockMvc mvc;

    @Test
    void handledExceptionsBecomeApiResponsesWithStatus200() throws Exception {
        mvc.perform(get("/business")).andExpect(status().isOk())
                .andExpect(jsonPath("$.errCode").value(4242)).andExpect(jsonPath("$.message").value("No such order"));
        mvc.perform(get("/param")).andExpect(status().isOk())
                .andExpect(jsonPath("$.errCode").value(EAppApiErrCode.INVALID_PARAMS.getCode()));
        mvc.perform(get("/runtime")).andExpect(status().isOk())
                .andExpect(jsonPath("$.errCode").value(EAppApiErrCode.SERVER_INTERNAL_ERROR.getCode()))
                .andExpect(jsonPath("$.message").value("Server Internal Error."));
        mvc.perform(get("/bind").param("age", "old")).andExpect(status().isOk())
                .andExpect(jsonPath("$.errCode").value(EAppApiErrCode.INVALID_PARAMS.getCode()))
                .andExpect(jsonPath("$.message").value(org.hamcrest.Matchers.startsWith("age: ")));
    }

    @Nested
    @Import(Strategy.class)
    class WithStrategy {
        @Autowired
        MockMvc strategyMvc;

        @Test
        void strategyBeanTakesOver() throws Exception {
            strategyMvc.perform(get("/runtime")).andExpect(status().isOk())
                    .andExpect(jsonPath("$.errCode").value(7)).andExpect(jsonPath("$.message").value("strategy: broken"));
        }
    }

    @Component
    static class Strategy implements ExceptionHandlerStrategy {
        @Override
        public String getExceptionType() {
            return "RuntimeException";
        }

        @Override
        public ApiResponse<Object> handle(Exception exception, GlobalExceptionProperties properties) {
            ApiResponse<Object> response = new ApiResponse<>();
            response.setErrCode(7);
            response.setMessage("strategy: " + exception.getMessage());
            return response;
        }
    }

    @Test
    void errorMessagesFollowTheLookupOrder() {
        assertThat(ErrorMessageUtils.getErrMsgDesc("shop", "fr", 1001, "d")).isEqualTo("Erreur shop");
        assertThat(ErrorMessageUtils.getErrMsgDesc("shop", "FR", 1002, "d")).isEqualTo("Shop error");
        assertThat(ErrorMessageUtils.getErrMsgDesc("shop", "fr", 1003, "d")).isEqualTo("Erreur");
        assertThat(ErrorMessageUtils.getErrMsgDesc("shop", "fr", 1004, "d")).isEqualTo("Error");
        assertThat(ErrorMessageUtils.getErrMsgDesc("shop", "en", 1003, "d")).isEqualTo("d");
        assertThat(ErrorMessageUtils.getErrMsg("fr", 1003, "d")).isEqualTo("Erreur");
        assertThat(ErrorMessageUtils.getErrMsg("fr", 1003, "d", "12345")).matches("3D7\\.[0-9A-Za-z]+\\.1003:Erreur");
    }

    @Test
    void responsesCountPages() {
        ApiBaseResponse failed = ApiBaseResponse.fail(5, "bad");
        assertThat(failed.getErrCode()).isEqualTo(5);
        assertThat(failed.getServerTimeMS()).isPositive();

        ApiPagingResponse<Integer> page = ApiPagingResponse.succeed(Collections.nCopies(10, 1), 21, 1, 10);
        assertThat(page.getPageCount()).isEqualTo(3);
        assertThat(page.getPageSize()).isEqualTo(10);
        ApiPagingResponse<Integer> none = ApiPagingResponse.succeed(null, 21, 2, 10);
        assertThat(List.of(none.getPageId(), none.getPageCount(), none.getTotalCount())).containsExactly(1L, 0L, 0L);
        assertThat(ApiPagingResponse.succeed(List.of(1), 21, 1, 0).getPageCount()).isZero();
    }
}
