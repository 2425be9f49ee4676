/*
 * Builds a javassist subclass of a given class whose method calls, except finalize, all pass
 * through one MethodHandler that delegates to a supplied InvocationHandler. Calls declared on
 * Object or on an InvocationHandler type run directly on the handler object, and every other call
 * goes to the handler's invoke with a null proxy argument. The proxy class is instantiated through
 * a public constructor matching the given parameter types, and only then is the handler attached.
 */
package de.dfki.sds.sparkdelight.client;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javassist.util.proxy.MethodFilter;
import javassist.util.proxy.MethodHandler;
import javassist.util.proxy.ProxyFactory;
import javassist.util.proxy.ProxyObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClassProxy {

  /**
   * Throwable whose message is the method's toString, built only as the last logging argument so
   * SLF4J prints the stack of the proxied call.
   */
  public static class MethodCallTrace extends Throwable {

    private static final long serialVersionUID = 2307117210590730576L;

    public MethodCallTrace( Method m ) {
      super( m.toString() );
    }
  }

  private final static Logger logger = LoggerFactory.getLogger( ClassProxy.class );

  /** Creates a class proxy dynamically for a class and an invocationhandler 
   * @param forClass
   * @param apiInvocHandler 
   * @throws SecurityException 
   * @throws InvocationTargetException 
   * @throws IllegalAccessException 
   * @throws InstantiationException 
   * @throws NoSuchMethodException 
   * @throws IllegalArgumentException 
   **/
  public static <T> T createProxy( Class<T> forClass
      , final InvocationHandler apiInvocHandler ) 
          throws SecurityException
          , IllegalArgumentException, NoSuchMethodException
          , InstantiationException, IllegalAccessException
          , InvocationTargetException {

    // Empty arrays select the public no-argument constructor, so forClass must provide one or
    // getConstructor throws NoSuchMethodException.
    return createProxy( forClass, apiInvocHandler, new Class<?>[] {}, new Object[] {} );
  }

  /** Creates a class proxy dynamically for a class and an invocationhandler 
   * @param forClass
   * @param apiInvocHandler 
   * @throws SecurityException 
   * @throws InvocationTargetException 
   * @throws IllegalAccessException 
   * @throws InstantiationException 
   * @throws IllegalArgumentException 
   * @throws NoSuchMethodException 
   **/
  public static <T> T createProxy( Class<T> forClass
      , final InvocationHandler apiInvocHandler 
      , Class<?>[] paramTypes
      , Object[] args
      ) throws SecurityException
            , NoSuchMethodException
            , IllegalArgumentException
            , InstantiationException
            , IllegalAccessException
            , InvocationTargetException {

    ProxyFactory factory = new ProxyFactory();
    factory.setSuperclass( forClass );

    MethodHandler methodHandler = new MethodHandler() {

      @Override
      public Object invoke( Object self, Method method, Method proceed, Object[] args ) throws Throwable {
        Object result;

        if( logger.isTraceEnabled() ) {
          logger.trace( "Method called: {} at ", method, new MethodCallTrace( method ) );
        }

        // Routing depends on where the method was declared, not on the runtime class of self.
        final Class<?> cls = method.getDeclaringClass();
        if( InvocationHandler.class.isAssignableFrom( cls ) ) {
          logger.debug( "Method was a remote method ..." );
          result = method.invoke( apiInvocHandler, args );
        } else if( Object.class.equals( cls ) ) {
          logger.debug( "Method was Object method  ..." );
          result = method.invoke( apiInvocHandler, args );    
        } else {
          logger.debug( "calling method remotely ..." );
          // The handler receives null instead of self, so it cannot call back into the proxy.
          result = apiInvocHandler.invoke( null, method, args );
        }
        return result;
      }

    };

    // Excluding finalize keeps its inherited behaviour, so garbage collection never reaches the
    // handler.
    factory.setFilter( new MethodFilter() {
      @Override
      public boolean isHandled( Method m ) {
        // ignore finalize()
        return !m.getName().equals( "finalize" );
      }
    } );

    Class<?> c = factory.createClass();

    // getConstructor matches public constructors only, with exactly these parameter types; args
    // must fit them in count and type.
    final Constructor<?> ctor = c.getConstructor( paramTypes );
    final Object proxy = ctor.newInstance( args );
    ( ( ProxyObject ) proxy ).setHandler( methodHandler );

    return forClass.cast( proxy );
  }

}
