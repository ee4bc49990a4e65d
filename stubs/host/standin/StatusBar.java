/*
 * Stand-in for the phone's status bar service ("statusbar", the system UI behind StatusBarManager):
 * counts the panel collapses it is asked for; its other calls do nothing.
 */
package standin;

import com.android.internal.statusbar.IStatusBarService;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StatusBar implements InvocationHandler {
    public int collapses;

    public IStatusBarService service() {
        return (IStatusBarService) Proxy.newProxyInstance(IStatusBarService.class.getClassLoader(),
                new Class<?>[] {IStatusBarService.class}, this);
    }

    @Override
    public synchronized Object invoke(Object proxy, Method method, Object[] args) {
        if (method.getName().equals("collapsePanels")) {
            collapses++;
        }
        // Unlike the system service, no call acts; primitives return zero or false.
        Class<?> type = method.getReturnType();
        return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
    }
}
