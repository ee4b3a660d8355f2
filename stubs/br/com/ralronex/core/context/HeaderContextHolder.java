// Stand-in for the core library's HeaderContextHolder: only the member that this project calls.
package br.com.ralronex.core.context;

import java.util.HashMap;
import java.util.Map;

public final class HeaderContextHolder {

  private static final ThreadLocal<Map<String, String>> HEADERS = ThreadLocal.withInitial(HashMap::new);

  private HeaderContextHolder() {
  }

  public static void addHeader(String name, String value) {
    HEADERS.get().put(name, value);
  }
}
