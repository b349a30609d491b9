/*
 * Creates request objects of the IRQ types and applies proxy settings from the properties file
 * before returning them. Every factory call builds a fresh LSGPropriedades, so the file is reread
 * each time. doConfigureRequest takes the proxy from the system's automatic configuration via
 * LSGNetUtils or from the manual host and port properties. It adds credentials when a proxy user
 * is set, and the REST factory also requires a configured server address.
 */
package br.com.torlavia;

import br.com.torlavia.enums.LSGPropertiesEnum;
import br.com.torlavia.exception.LSGException;
import br.com.torlavia.util.LSGNetUtils;
import br.com.torlavia.util.LSGStringUtils;
import br.com.torlavia.util.LSGSystemLog;

import java.util.List;

public class LSGRequisicao {

    /**
     * Método para configurar a requisição (caso seja utilizado proxy)
     *
     * @param request Objeto de requisição a ser configurado
     */
    private static void doConfigureRequest(IRQRequisicaoBase request) {
        LSGPropriedades props = new LSGPropriedades();

        String proxyHost = "";
        // Stays 0 when no port is configured or when the automatic result has an empty port.
        int proxyPort = 0;

        //recebe as informações do Proxy
        if (LSGStringUtils.getBoolean(props.getPropriedade(LSGPropertiesEnum.PROXY_AUTO.toString()))) {
            //caso o proxy seja automático
            List<String> proxyConf = LSGNetUtils.getProxyConf();
            // The automatic result must hold the host at index 0 and the port at index 1; a
            // non-numeric port throws NumberFormatException out of the factory.
            if (proxyConf != null) {
                //recebe o proxy
                proxyHost = proxyConf.get(0);
                //porta
                proxyPort = (!proxyConf.get(1).equals("") ? Integer.parseInt(proxyConf.get(1)) : 0);
            }
        } else {
            //caso o proxy seja manual (propriedades)
            proxyHost = props.getPropriedade(LSGPropertiesEnum.HOST_PROXY.toString());
            String port = props.getPropriedade(LSGPropertiesEnum.PORTA_PROXY.toString());
            // An empty manual port keeps 0; a non-numeric value throws NumberFormatException.
            if (!port.equals("")) {
                proxyPort = Integer.parseInt(port);
            }
        }

        //adicina as informações na requisição atual...
        if (!proxyHost.isEmpty()) {
            // The proxy is set only when a host was found; with an empty host, the request's proxy
            // object is not touched.
            request.getProxy().setHost(proxyHost);
            request.getProxy().setPort(proxyPort);
            LSGSystemLog.log("Configurando requisição - Proxy: " + proxyHost + "-" + proxyPort);

            //caso o proxy haja usuário e senha
            String proxyUser = props.getPropriedade(LSGPropertiesEnum.USER_PROXY.toString());
            // The password and domain are copied only together with a non-empty user, even if they
            // are empty themselves.
            if (!proxyUser.isEmpty()) {
                request.getProxy().setUser(proxyUser);
                request.getProxy().setPass(props.getPropriedade(LSGPropertiesEnum.PASS_PROXY.toString()));
                request.getProxy().setDomain(props.getPropriedade(LSGPropertiesEnum.DOMAIN_PROXY.toString()));
                LSGSystemLog.log("Configurando requisição - Proxy (Usuário): " + proxyUser);
            }
        }
    }

    public static IRQRequisicaoGet getNewRequisicaoGet() {
        // Only the proxy is configured here; the caller sets the URL and other fields.
        IRQRequisicaoGet req = new IRQRequisicaoGet();
        doConfigureRequest(req);
        return req;
    }

    public static IRQRequisicaoDownload getNewRequisicaoDownload() {
        IRQRequisicaoDownload req = new IRQRequisicaoDownload();
        doConfigureRequest(req);
        return req;
    }
    
    public static IRQRequisicaoDownload getNewRequisicaoDownload(String url, String filePath){
        // Proxy settings are applied before the URL and file path are set.
        IRQRequisicaoDownload req = getNewRequisicaoDownload();
        req.setUrl(url);
        req.setFilePath(filePath);
        return req;
    }

    public static IRQRequisicaoUpload getNewRequisicaoUpload() {
        IRQRequisicaoUpload req = new IRQRequisicaoUpload();
        doConfigureRequest(req);
        return req;
    }
    
    public static IRQRequisicaoUpload getNewRequisicaoUpload(String url, String filePath, String fileId){
        // Proxy settings are applied before the URL, path and file id are set.
        IRQRequisicaoUpload req = getNewRequisicaoUpload();
        req.setUrl(url);
        req.setFilePath(filePath);
        req.setFileId(fileId);
        return req;
    }

    public static IRQRequisicaoRestIpm getNewRequisicaoRestIpm(String servico, String processo) throws LSGException {
        LSGPropriedades props = new LSGPropriedades();
        // The server address comes from geral.endereco and becomes the request URL.
        String endereco = props.getPropriedade(LSGPropriedades.GERAL_ENDERECO);
        // The address is checked first, so a missing address throws before any proxy settings are
        // read.
        if (endereco != null && !endereco.equals("")) {
            IRQRequisicaoRestIpm req = new IRQRequisicaoRestIpm();
            doConfigureRequest(req);
            req.setUrl(endereco);
            req.setServico(servico);
            return req;
        } else {
            throw new LSGException("Não existe endereço configurado para realização das requisições ");
        }
    }
}
