/*
 * Describes one downloadable component: metadata filled from a repository listing through the
 * setters or fromJson, plus the locally installed build, read lazily from the
 * Implementation-version attribute of the component jar's manifest. getStatus compares the offered
 * build with the installed one part by part and keeps the result as one of the three STATUS
 * constants, and the is* helpers, toString and toJson all go through it. getManifest,
 * getInstalledBuild and getStatus each cache their result in a field, so setInstalledBuild(null)
 * or setStatus(null) is needed to make the next call work it out again. The jar path is the
 * component directory plus the lowercased name, with the server component kept at the
 * working-directory root and the others under "componentes".
 */
package br.com.torlavia.component;

import br.com.torlavia.util.IRQSystemLog;
import br.com.torlavia.util.LSGGenericUtils;
import br.com.torlavia.util.LSGNetUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LSSComponentInfo {

    public static final String SERVER_COMPONENT_NAME = "LSSWebSocketServer";
    /**
     * isServer matches the component name against this ignoring case, and that match moves the jar
     * from the component directory to the root directory.
     */
    public static final String SERVER_NAME = "WebSocketServer";
    public static final String DEFAULT_COMPONENT_DIR = "componentes";

    /**
     * Read from the manifest's main attributes, where attribute names are matched without regard
     * to case.
     */
    private static final String MANIFEST_VERSION = "Implementation-version";
    private static final String MANIFEST_AUTO_INIT = "Implementation-auto-init";

    /**
     * Status 1 also covers an installed build newer than the offered one, since getStatus only
     * reports 3 when the offered build is higher.
     */
    public static final int STATUS_ATUALIZADO = 1;
    public static final int STATUS_NAO_INSTALADO = 2;
    public static final int STATUS_DESATUALIZADO = 3;

    private String nome;
    private String identificador;
    private String descricao;
    private String build;
    private String buildInstalada;
    private String dataHoraBuild;
    private String dataHoraPublicacao;
    /**
     * getTamanhoAsByte multiplies this value by 1024.
     */
    private float tamanho;

    private String hostDownload;
    private String enderecoDownload;

    /**
     * Null means not yet worked out; getStatus fills it on its next call.
     */
    private Integer status;
    /**
     * Kept after the first successful read; it stays null when the jar is missing or unreadable,
     * so each later call tries the disk again.
     */
    private Manifest manifest;
    
    /**
     * Set by LSSComponentManager to the status worked out against the repository's data.
     */
    private Integer statusRepositorio;

    public void setNome(String nome) {
        this.nome = nome;
    }

    public void setIdentificador(String identificador) {
        this.identificador = identificador;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public void setBuild(String build) {
        this.build = build;
    }

    public void setDataHoraBuild(String dataHoraBuild) {
        this.dataHoraBuild = dataHoraBuild;
    }

    public void setDataHoraPublicacao(String dataHoraPublicacao) {
        this.dataHoraPublicacao = dataHoraPublicacao;
    }

    /**
     * A null Double throws NullPointerException when unboxed.
     */
    public void setTamanho(Double tamanho) {
        this.tamanho = tamanho.floatValue();
    }

    public void setTamanho(String tamanho) {
        // An empty string gives size 0; other text must parse as a float or NumberFormatException
        // is thrown.
        if (tamanho.equals("")) {
            this.tamanho = 0;
        } else {
            this.tamanho = Float.parseFloat(tamanho);
        }
    }

    public void setHostDownload(String hostDownload) {
        this.hostDownload = hostDownload;
    }

    public void setEnderecoDownload(String enderecoDownload) {
        this.enderecoDownload = enderecoDownload;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }
    
    public void setStatusRepositorio(Integer statusRepositorio) {
        this.statusRepositorio = statusRepositorio;
    }

    public String getNome() {
        return nome;
    }

    public String getNomeJar() {
        // For example, name "Leitor" gives "leitor.jar"; a null name throws NullPointerException.
        return nome.toLowerCase() + ".jar";
    }

    public String getNomeDirJar() {
        String nomeJar = getNomeJar();
        // File.getName keeps only the last path element, so a name holding a separator, such as
        // "../x", gives "x.jar", fails this check and cannot point outside the component
        // directory.
        if (!new File(nomeJar).getName().equals(nomeJar)) {
            throw new IllegalArgumentException("Nome de componente inválido: " + getNome());
        }
        return getDirComponente() + nomeJar;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getBuild() {
        return build;
    }

    public void setInstalledBuild(String buildInstalada) {
        this.buildInstalada = buildInstalada;
    }

    public String getInstalledBuild() {
        // A missing jar makes getManifestValue return "", which is cached and counts as not
        // installed; a jar whose manifest lacks the attribute gives null, so the jar is read again
        // on each call.
        if (this.buildInstalada == null) {
            this.buildInstalada = this.getManifestValue(MANIFEST_VERSION);
        }

        return this.buildInstalada;
    }

    public String getIdentificador() {
        return identificador;
    }

    public String getDataHoraBuild() {
        return dataHoraBuild;
    }

    public String getDataHoraPublicacao() {
        return dataHoraPublicacao;
    }

    public float getTamanho() {
        return tamanho;
    }

    /**
     * For example, a size of 2.5 gives 2560.0.
     */
    public float getTamanhoAsByte() {
        return tamanho * 1024;
    }

    public String getHostDownload() {
        return hostDownload;
    }

    public String getEnderecoDownload() {
        return enderecoDownload;
    }
    
    public Integer getStatusRepositorio()
    {
        return this.statusRepositorio;    
    }

    public Integer getStatus() {
        // Worked out once and cached; a status set through setStatus or fromJson is returned as it
        // is, with no comparison.
        if (this.status == null) {

            String installedBuild = this.getInstalledBuild();
            if (installedBuild == null || installedBuild.equals("")) {
                this.status = STATUS_NAO_INSTALADO;
            } else {
                // Both builds are split on literal dots and every part must be an integer, or
                // NumberFormatException is thrown; a null offered build throws
                // NullPointerException.
                String[] build = this.build.split("\\.");
                String[] buildInst = this.getInstalledBuild().split("\\.");

                // Compares the version parts in order; the first differing part decides. A part
                // the installed build lacks counts as 0.
                for (int i = 0; i < build.length; i++) {
                    // Worked example: offered "2.1.0" against installed "2.1" compares 2=2, 1=1,
                    // then 0 against a missing part taken as 0, so nothing decides and the status
                    // becomes 1.
                    int parteInst = i < buildInst.length ? Integer.parseInt(buildInst[i]) : 0;
                    if (Integer.parseInt(build[i]) > parteInst) {
                        this.status = STATUS_DESATUALIZADO;
                        break;
                    }
                    // An installed part higher than the offered one stops the loop with status
                    // still null, so "2.3" against "2.10" ends as up to date; installed parts
                    // beyond the offered build's length are never looked at.
                    if (Integer.parseInt(build[i]) < parteInst) {
                        break;
                    }
                }
                if (this.status == null) {
                    this.status = STATUS_ATUALIZADO;
                }
            }
        }

        return this.status;
    }

    public boolean isAtualizado() {
        // getStatus sets a value in every branch that returns, so the unboxing here never meets
        // null.
        if (this.getStatus() == STATUS_ATUALIZADO) {
            return true;
        }
        return false;
    }

    public boolean isDesatualizado() {
        if (this.getStatus() == STATUS_DESATUALIZADO) {
            return true;
        }
        return false;
    }

    public boolean isNaoInstalado() {
        if (this.getStatus() == STATUS_NAO_INSTALADO) {
            return true;
        }
        return false;
    }

    public boolean isServer() {
        if (getNome().equalsIgnoreCase(SERVER_NAME)) {
            return true;
        }
        return false;
    }

    public boolean isInitAuto() {
        // Boolean.valueOf gives true only for "true" in any case; a missing attribute (null) or a
        // missing jar ("") gives false.
        return Boolean.valueOf(this.getManifestValue(MANIFEST_AUTO_INIT));
    }

    public String getDirComponente() {
        // The path is relative to the process's working directory.
        String rootDir = "." + LSGGenericUtils.getSeparador();
        if (isServer()) {
            return rootDir;
        }

        return rootDir + DEFAULT_COMPONENT_DIR + LSGGenericUtils.getSeparador();
    }

    public String getUrlDownload() {
        StringBuilder sb = new StringBuilder();
        sb.append(getHostDownload());
        // The query is host?download=<address>&registerto=<LSGNetUtils.getMacAddress()>;
        // getUrlInfo below uses the same host and address with an info parameter instead.
        sb.append("?download=" + getEnderecoDownload());
        sb.append("&registerto=" + LSGNetUtils.getMacAddress());
        return sb.toString();
    }
    
    public String getUrlInfo()
    {
        return this.getHostDownload() + "?info=" + this.getEnderecoDownload();
    }

    public String getManifestValue(String name) {
        // Returns "" when there is no manifest and null when the manifest lacks the attribute;
        // getInstalledBuild and getStatus treat both as not installed.
        if (this.getManifest() != null) {
            return getManifest().getMainAttributes().getValue(name);
        }
        return "";
    }

    public Manifest getManifest() {
        if (manifest == null) {
            File file = new File(getNomeDirJar());
            // A missing jar is not logged and is not cached, so once the component is installed a
            // later call finds it.
            if (!file.exists()) {
                return null;
            }

            JarFile jar = null;

            try {
                jar = new JarFile(file);
                // JarFile.getManifest returns null for a jar with no manifest, which leaves the
                // field null and makes getManifestValue return "".
                manifest = jar.getManifest();
            } catch (IOException e) {
                IRQSystemLog.log("Não foi possível recuperar a versão atual do componente " + getNome());
                e.printStackTrace();
                // jar is still null when the JarFile constructor itself failed; closeQuietly
                // accepts that.
                IOUtils.closeQuietly(jar);
                return null;
            }
            // The jar is closed here after a successful read; a failed read closes it in the catch.
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return manifest;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("Nome: " + getNome() + "\n");
        builder.append("Build: " + getBuild() + "\n");
        // Calling getInstalledBuild here may open the jar on disk and fill the cached installed
        // build.
        builder.append("Build instalada: " + getInstalledBuild() + "\n");
        builder.append("Data/Hora Build: " + getDataHoraBuild() + "\n");
        builder.append("Data/Hora Pub.: " + getDataHoraPublicacao() + "\n");
        builder.append("Tamanho: " + getTamanho() + "\n");
        builder.append("Host Download: " + getHostDownload() + "\n");
        builder.append("End. Download: " + getEnderecoDownload() + "\n");
        builder.append("Descrição: " + getDescricao());

        return builder.toString();
    }

    public JSONObject toJson() {
        JSONObject retorno = new JSONObject();
        retorno.put("nome", this.getNome());
        retorno.put("descricao", this.getDescricao());
        retorno.put("buildDisponivel", this.getBuild());
        retorno.put("buildInstalada", this.getInstalledBuild());
        retorno.put("dataHoraBuild", this.getDataHoraBuild());
        retorno.put("dataHoraPublicacao", this.getDataHoraPublicacao());
        retorno.put("tamanho", this.getTamanho());
        retorno.put("hostDownload", this.getHostDownload());
        retorno.put("enderecoDownload", this.getEnderecoDownload());
        // getStatus may work out and cache the status as a side effect of serialising.
        retorno.put("status", this.getStatus());
        return retorno;
    }

    /**
     * Keeps the array's order; each element must be a JSON object or org.json throws
     * JSONException.
     */
    public static List<LSSComponentInfo> fromJson(JSONArray objetos) {
        List<LSSComponentInfo> componentes = new ArrayList<LSSComponentInfo>();
        for (int i = 0; i < objetos.length(); i++) {
            componentes.add(fromJson(objetos.getJSONObject(i)));
        }
        return componentes;
    }

    public static LSSComponentInfo fromJson(JSONObject objeto) {
        LSSComponentInfo component = new LSSComponentInfo();

        // Every key is optional; an absent key leaves its field null, or 0 for the size.
        if (objeto.has("nome"))
            component.setNome(objeto.getString("nome"));

        if (objeto.has("descricao"))
            component.setDescricao(objeto.getString("descricao"));

        if (objeto.has("buildDisponivel"))
            component.setBuild(objeto.getString("buildDisponivel"));

        if (objeto.has("dataHoraBuild"))
            component.setDataHoraBuild(objeto.getString("dataHoraBuild"));

        if (objeto.has("dataHoraPublicacao"))
            component.setDataHoraPublicacao(objeto.getString("dataHoraPublicacao"));

        if (objeto.has("hostDownload"))
            component.setHostDownload(objeto.getString("hostDownload"));

        if (objeto.has("enderecoDownload"))
            component.setEnderecoDownload(objeto.getString("enderecoDownload"));

        if (objeto.has("tamanho"))
            component.setTamanho(objeto.getDouble("tamanho"));

        // A value given here is used by getInstalledBuild instead of the jar; an empty string
        // counts as given and means not installed.
        if (objeto.has("buildInstalada"))
            component.setInstalledBuild(objeto.getString("buildInstalada"));

        // A status given here bypasses the build comparison in getStatus.
        if (objeto.has("status"))
            component.setStatus(objeto.getInt("status"));

        return component;
    }

}
