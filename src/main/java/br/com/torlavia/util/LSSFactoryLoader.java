package br.com.torlavia.util;

import br.com.torlavia.component.LSSComponentInfo;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

/**
 * Carregamento das classes dos componentes (um class loader por jar)
 *
 */
public class LSSFactoryLoader {

    /**
     * Created lazily under the class lock in getInstance.
     */
    private static LSSFactoryLoader instance;

    /**
     * Keyed by the lower-cased component name, so "Comp" and "comp" share one loader and one jar.
     */
    private final Map<String, URLClassLoader> loaders = new HashMap<>();

    private LSSFactoryLoader() {
    }

    public static synchronized LSSFactoryLoader getInstance() {
        if (instance == null) {
            instance = new LSSFactoryLoader();
        }
        return instance;
    }

    /**
     * Carrega o jar do componente, caso ainda não tenha sido carregado
     *
     * @param componente nome do componente
     */
    public synchronized void loadComponent(String componente) {
        if (isServer(componente)) {
            return;
        }
        String nome = componente.toLowerCase();
        File jar = getJar(nome);
        // A loader is made once per name. A missing jar leaves no entry, so loadClass reports the
        // component as not found, and a jar added later is picked up on the next call.
        if (loaders.containsKey(nome) || !jar.exists()) {
            return;
        }
        try {
            // The parent is this class's loader, so component classes can see the program's
            // classes.
            loaders.put(nome, new URLClassLoader(new URL[]{jar.toURI().toURL()}, LSSFactoryLoader.class.getClassLoader()));
        } catch (MalformedURLException ex) {
            LSGSystemLog.log("Não foi possível carregar o componente " + componente + ". " + ex.getMessage());
        }
    }

    /**
     * Verifica se o jar do componente existe
     *
     * @param componente nome do componente
     * @return boolean
     */
    public boolean isComponentAvalaible(String componente) {
        return isServer(componente) || getJar(componente.toLowerCase()).exists();
    }

    /**
     * Cria uma nova instância da classe do componente (construtor sem argumentos)
     *
     * @param componente nome do componente ("" ou LSSWebSocketServer para o próprio programa)
     * @param classe nome completo da classe
     * @return nova instância da classe
     * @throws Exception quando a classe não puder ser carregada ou instanciada
     */
    public Object loadClass(String componente, String classe) throws Exception {
        Class<?> clazz;
        if (isServer(componente)) {
            clazz = Class.forName(classe);
        } else {
            URLClassLoader loader;
            // This uses the same lock as loadComponent, so two threads cannot create two loaders
            // for one jar.
            synchronized (this) {
                loadComponent(componente);
                loader = loaders.get(componente.toLowerCase());
            }
            if (loader == null) {
                throw new ClassNotFoundException("Componente não encontrado: " + componente);
            }
            clazz = Class.forName(classe, true, loader);
        }
        // Each call builds a new instance. The class needs a no-argument constructor that can be
        // called from here.
        return clazz.getDeclaredConstructor().newInstance();
    }

    private static boolean isServer(String componente) {
        // Null, empty or the server name mean the class is on the program's own class path.
        return componente == null || componente.isEmpty()
                || componente.equalsIgnoreCase(LSSComponentInfo.SERVER_COMPONENT_NAME);
    }

    private static File getJar(String nome) {
        String sep = LSGGenericUtils.getSeparador();
        // The path is relative to the working folder. For example, component "Foo" gives
        // ./<DEFAULT_COMPONENT_DIR>/foo.jar.
        return new File("." + sep + LSSComponentInfo.DEFAULT_COMPONENT_DIR + sep + nome + ".jar");
    }
}
