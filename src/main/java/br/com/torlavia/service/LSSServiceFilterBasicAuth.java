/*
 * Passes a request on to the chain only when its Authorization header equals the Basic value built
 * from the download user and password. Any other request gets a 401 with a WWW-Authenticate
 * challenge and never reaches the chain.
 */
package br.com.torlavia.service;

import br.com.torlavia.util.LSSServicesIPM;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Filtro da API: so passam as requisicoes com as credenciais Basic de
 * download
 */
public class LSSServiceFilterBasicAuth implements Filter {

    @Override
    public void init(FilterConfig config) {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // Rebuilt on each request, so changed download credentials apply at once; e.g. u and p
        // give Basic dTpw.
        String credenciais = LSSServicesIPM.getUserDownload() + ":" + LSSServicesIPM.getPassDownload();
        String esperado = "Basic " + Base64.getEncoder().encodeToString(credenciais.getBytes(StandardCharsets.UTF_8));
        // Exact string comparison: a missing header, a lowercase basic or extra spaces all fail.
        if (esperado.equals(((HttpServletRequest) request).getHeader("Authorization"))) {
            chain.doFilter(request, response);
            return;
        }
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        // The challenge lets clients such as browsers prompt for credentials and retry.
        httpResponse.setHeader("WWW-Authenticate", "Basic realm=\"api\"");
        httpResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    @Override
    public void destroy() {
    }
}
