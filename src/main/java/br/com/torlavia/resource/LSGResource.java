package br.com.torlavia.resource;

import br.com.torlavia.IRQRequisicaoDownload;
import br.com.torlavia.LSGRequisicao;
import br.com.torlavia.component.LSSComponentInfo;
import br.com.torlavia.enums.LSGConfiguracaoEnum;
import br.com.torlavia.util.LSGGenericUtils;

import com.sun.org.apache.xerces.internal.impl.dv.util.Base64;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Classe para manipulação de arquivos que estão em repositório
 *
 *
 */
public class LSGResource {

    private String componente; //Nome do componente que está sendo manipulado

    private IRQRequisicaoDownload request;
    /**
     * Static and shared by every instance; the first constructor fills it and later ones reuse it.
     */
    private static ArrayList<String> dadosDownload;

    /**
     * Construtor padrão
     *
     */
    public LSGResource() {
        // Fetches the router data once; loadInstanceRequest then takes the user and password from
        // it.
        getInfoDownload();
        loadInstanceRequest();
    }

    /**
     * Método para definir o nome do componente que será manipulado
     *
     * @param componente Nome do componente
     */
    public void setComponente(String componente) {
        this.componente = componente;
    }

    /**
     * Retorna o nome do componente que está sendo manipulado
     *
     * @return {@code String}
     */
    public String getComponente() {
        return this.componente;
    }

    /**
     * Utiliza propriedades do java para identificar a arquitetura em que o
     * sistema operacional foi construido, não identifica a arquitetura do
     * processador.
     *
     * @return x64 para 64 bit e x86 para 32 bits
     */
    public static String getOsArchitecture() {
        // os.arch describes the JVM, so any value containing "64" gives x64 ("amd64" → x64, "x86"
        // → x86). A 32-bit JVM on 64-bit Windows reports x86, and the environment variable below
        // corrects that.
        String arch = (System.getProperty("os.arch").contains("64") ? "x64" : "x86");
        //em caso de sistema operacional windows, a existência da variável indica windows 64 bit
        if (System.getProperty("os.name").contains("Windows") && System.getenv("ProgramFiles(x86)") != null) {
            arch = "x64";
        }
        return arch;
    }

    /**
     * Retorna o caminho do diretório para buscar dados que são específicos do
     * componente e de acesso do usuário
     *
     * @return String
     */
    public String getLibraryPath() {
        return LSGGenericUtils.getDirIpmUserAppData(this.componente).getAbsolutePath();
    }

    /**
     * Baixa do repositório as bibliotecas que não existem no diretório "libs"
     * e, opcionalmente, as carrega e adiciona o diretório ao caminho de bibliotecas.
     *
     * @param libs Lista de libs a ser adicionado do diretório local
     * @param addToPath define se adiciona o diretório ao caminho de bibliotecas
     * @param load define se carrega as libs
     * @param rewrite define se deve sobrescrever libs
     * @throws Exception Em caso de erro de biblioteca
     */
    public void addLibraryFromRepository(ArrayList<String> libs, boolean addToPath, boolean load, boolean rewrite) throws Exception {
        // Working directory plus "libs", with every separator + DEFAULT_COMPONENT_DIR segment
        // removed. When run from <app>/DEFAULT_COMPONENT_DIR, the result is <app>/libs.
        String path = new File(".").getCanonicalPath() + LSGGenericUtils.getSeparador() + "libs";
        path = path.replace(LSGGenericUtils.getSeparador() + LSSComponentInfo.DEFAULT_COMPONENT_DIR, ""); //remove o diretório de componentes do caminho
        File file = new File(path);
        if (!file.exists()) {
            // mkdir creates only the last level, and its result is not checked.
            file.mkdir();
        }
        addLibraryFromRepository(libs, path, addToPath, load, rewrite);
    }

    /**
     * Baixa do repositório as bibliotecas que não existem no caminho informado
     * e, opcionalmente, as carrega e adiciona o diretório ao caminho de bibliotecas.
     *
     * @param libs Lista de libs a ser adicionado do diretório local
     * @param path caminho em que há as libs
     * @param addToPath define se adiciona o diretório ao caminho de bibliotecas
     * @param load define se carrega as libs
     * @param rewrite define se deve sobrescrever libs
     * @throws Exception Em caso de erro de biblioteca
     */
    public void addLibraryFromRepository(ArrayList<String> libs, String path, boolean addToPath, boolean load, boolean rewrite) throws Exception {
        String url = this.getUrlDownload();
        for (int i = 0; i < libs.size(); i++) {
            File lib = new File(path + LSGGenericUtils.getSeparador() + libs.get(i));
            if (rewrite) {
                // Deleting first makes the existence check below download the file again.
                lib.delete(); //sobrescrever
            }
            if (!lib.exists()) {
                //baixa as bibliotecas que não existe
                request.setUrl(url + "/" + libs.get(i));
                request.setFilePath(path + LSGGenericUtils.getSeparador() + libs.get(i));

                //faz o download
                request.doDownloadFile();
            }
            if (load) {
                //carrega dinamicamente a biblioteca
                System.load(lib.toString());
            }
        }
        if (addToPath) {
            //adiciona o diretório ao caminho de bibliotecas nativas
            addLibraryPath(path);
        }
    }

    /**
     * Cria a instancia da requisição de download e define informações passadas
     * pelo router.
     *
     */
    private void loadInstanceRequest() {
        // One request per instance. The credentials come from the router data, or from the
        // fallback values when it is too short.
        request = LSGRequisicao.getNewRequisicaoDownload();
        request.getBasicAuth().setUsuario(getUserDownload());
        request.getBasicAuth().setSenha(getPassDownload());
    }

    /**
     * Método para retornar a url de onde estão as bibliotecas do repositório.
     * Retorna a url sem o nome do arquivo.
     *
     * @return String
     */
    public String getUrlDownload() {
        StringBuilder sb = new StringBuilder();
        sb.append(this.getHostDownload());
        sb.append("?download=" + LSGConfiguracaoEnum.URL_LIBRARY.toString() + getOsArchitecture());

        return sb.toString();
    }

    /**
     * Retorna dados de download fornecidos pelo router
     *
     * @return lista com os dados
     */
    private List<String> getInfoDownload() {
        // Fetched only once per class loader. An empty response leaves the list empty for the rest
        // of the run, so the fallback host, user and password apply.
        if (dadosDownload == null) {
            dadosDownload = new ArrayList<>();

            IRQRequisicaoDownload reqDownload = LSGRequisicao.getNewRequisicaoDownload();
            reqDownload.setUrl(LSGConfiguracaoEnum.URL_ROUTER.toString() + "/isr_ipmrouter.php");
            reqDownload.addParametro("service", "DWN");
            reqDownload.addParametro("session_router", "Um91dGVyLklQTS5BbWJpZW50ZQ==");
            reqDownload.doRequest();

            String response = reqDownload.getResponseEntityAsString();

            if (!response.equals("")) {
                // The response is URL-decoded, split on "##" and each piece Base64-decoded. Index
                // 0 is the host, 2 the user and 3 the password; index 1 is not read here.
                response = URLDecoder.decode(response);
                String[] dados = response.split("##");
                for (int i = 0; i < dados.length; i++) {
                    // new String(byte[]) decodes with the platform default charset.
                    dadosDownload.add(new String(Base64.decode(dados[i])));
                }
            }
        }
        return dadosDownload;
    }

    /**
     * Adiciona o caminho à lista de caminhos de bibliotecas nativas do classloader
     *
     * @param pathToAdd caminho a ser adicionado
     * @throws Exception
     */
    public static void addLibraryPath(String pathToAdd) throws Exception {
        // Reflects into ClassLoader's private static usr_paths, the cached java.library.path
        // entries. This works only where the JDK has that field and allows access to it.
        final Field usrPathsField = ClassLoader.class.getDeclaredField("usr_paths");
        usrPathsField.setAccessible(true);

        //get array of paths
        final String[] paths = (String[]) usrPathsField.get(null);

        //check if the path to add exist
        for (final String path : paths) {
            // A path already present is not added twice.
            if (path.equals(pathToAdd)) {
                return;
            }
        }

        //add the new path
        final String[] newPaths = Arrays.copyOf(paths, paths.length + 1);
        newPaths[newPaths.length - 1] = pathToAdd;
        usrPathsField.set(null, newPaths);
    }

    /**
     * Retorna o host de download
     *
     * @return String
     */
    public String getHostDownload() {
        // Each value needs the list to be long enough: the host needs at least 1 entry, the user
        // at least 3 and the password at least 4; otherwise the fixed fallback is returned.
        return (this.getInfoDownload().size() > 0 ? this.getInfoDownload().get(0) : "http://download.example/");
    }

    /**
     * Retorna o usuário utilizado para obter acesso ao host de download
     *
     * @return String
     */
    public String getUserDownload() {
        return (this.getInfoDownload().size() > 2 ? this.getInfoDownload().get(2) : "<download-user>");
    }

    /**
     * Retorna o password utilizado para obter acesso ao host de download
     *
     * @return String
     */
    public String getPassDownload() {
        return (this.getInfoDownload().size() > 3 ? this.getInfoDownload().get(3) : "<download-password>");
    }
}
