package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;

/**
 * Runs every test method in a class loader of its own for the game's classes (and the test's), so
 * the game's many statics start fresh each time, as in a new run of the MIDlet. The emulator's
 * classes stay shared.
 */
public class FreshGame extends BlockJUnit4ClassRunner {

  public FreshGame(Class<?> type) throws InitializationError {
    super(type);
  }

  protected Statement methodInvoker(final FrameworkMethod method, Object test) {
    return new Statement() {
      public void evaluate() throws Throwable {
        // A new loader per test gives each one fresh copies of every game static.
        ClassLoader loader = new GameLoader(FreshGame.class.getClassLoader());
        // Loading the test class through it binds its game references to those fresh copies.
        Class<?> type = loader.loadClass(getTestClass().getName());
        try {
          type.getMethod(method.getName()).invoke(type.getConstructor().newInstance());
        } catch (InvocationTargetException e) {
          // Unwrapped so JUnit reports the test's own failure, not the reflection wrapper.
          throw e.getCause();
        } finally {
          // Harness from the same loader, which already holds it, so the run the test started is
          // the one stopped.
          loader.loadClass("unnamed.Harness").getMethod("stop").invoke(null);
        }
      }
    };
  }

  /** Calls a static method of a test class as a new run of the game would: with fresh statics. */
  public static Object inNewRun(Class<?> type, String method) throws Exception {
    ClassLoader loader = new GameLoader(FreshGame.class.getClassLoader());
    try {
      return loader.loadClass(type.getName()).getMethod(method).invoke(null);
    } finally {
      loader.loadClass("unnamed.Harness").getMethod("stop").invoke(null);
    }
  }

  /** Loads the game's own packages itself, child first; everything else from the parent. */
  static class GameLoader extends URLClassLoader {
    GameLoader(ClassLoader parent) throws java.io.IOException {
      super(new URL[0], parent);
      // Every class path entry is added so this loader can define game classes itself.
      String[] paths = System.getProperty("java.class.path").split(java.io.File.pathSeparator);
      for (int i = 0; i < paths.length; i++) {
        addURL(new java.io.File(paths[i]).toURI().toURL());
      }
    }

    protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      // Only these prefixes are child-first; JUnit and the emulator come from the parent so both
      // loaders share them.
      if (!(name.startsWith("unnamed.") || name.startsWith("common.") || name.startsWith("com.qq."))) {
        return super.loadClass(name, resolve);
      }
      Class<?> c = findLoadedClass(name);
      // A class already defined here is reused; defining it twice in one loader would fail.
      return c != null ? c : findClass(name);
    }
  }
}
