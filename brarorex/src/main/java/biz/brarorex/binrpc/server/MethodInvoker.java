/*
 * Calls a public method on a target object by reflection, choosing it by name and by the runtime
 * types of the arguments. When the target is itself a Class, methods are looked up on that class,
 * but invoke is still called on the Class object. Failures in lookup or invocation become
 * RPCFault, and an RPCFault thrown by the called method is passed through unchanged.
 */
package biz.brarorex.binrpc.server;

import biz.brarorex.binrpc.common.RPCFault;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;

public class MethodInvoker implements RPCHandler {
	
//	=================================================================================
	
	private Object _target;
	private Class _targetClass;
	
//	=================================================================================
	
	public MethodInvoker(Object target) {
		super();
		_target = target;
		_targetClass = target instanceof Class ? (Class) target : target.getClass();
	}
		
//	=================================================================================
	
	public Object execute(String methodName, Vector argsIn) throws RPCFault {
		
		Class[] argTypes = null;
		Object[] args = null;
		
		// A null vector leaves argTypes and args null, which getMethod and invoke treat as no
		// parameters.
		if (argsIn != null) {
			args = new Object[argsIn.size()];
			argTypes = new Class[args.length];
			
			for (int i = 0; i < args.length; i++) {
				Object arg = argsIn.get(i);
				args[i] = arg;
				// Integer, Double and Boolean map to primitive types, so arguments (Integer 3,
				// Double 1.5) find run(int, double). A method declared with Integer or Object
				// parameters is not matched, because getMethod needs exact parameter types.
				if (arg instanceof Integer) {
					argTypes[i] = int.class;
				} else if (arg instanceof Double) {
					argTypes[i] = double.class;
				} else if (arg instanceof Boolean) {
					argTypes[i] = boolean.class;
				} else {
					argTypes[i] = arg.getClass();
				}
			}
		}
		
		
		Method method = null;
	
		// Only the part after the last dot is used, so "a.run" resolves to "run".
		int dotIndex = methodName.lastIndexOf('.');
		if ((dotIndex >= 0) && (dotIndex <= methodName.length())) {
			methodName = methodName.substring(dotIndex + 1);
		}
		try {
			method = _targetClass.getMethod(methodName, argTypes);
		} catch (Exception e) {
			throw new RPCFault("UNKNOWN_METHOD", 
					"Method '" + methodName + "' not found with these arguments.", e);
		}
		
		// Rejects public methods inherited from Object, such as toString, which getMethod would
		// otherwise find on any target.
		if (method.getDeclaringClass() == Object.class) {
			// Don't fall back to Object.class
			throw new RPCFault("UNKNOWN_METHOD", "No method found");
		}
		
		// Void methods are refused before the call, so they never run.
		if (method.getReturnType() == Void.TYPE) {
			throw new RPCFault("ERROR", "void return types for handler methods not supported");
		}
		
		
		Object result = null;
		try {
			result = method.invoke(_target, args);
		} catch (InvocationTargetException invokeEx) {
			Throwable t = invokeEx.getTargetException();
			if (t instanceof RPCFault) {
				throw (RPCFault) t;
			}
			throw new RPCFault("ERROR", t.getMessage(),
					t);
		} catch (Exception e) {
			throw new RPCFault("UNKNOWN_METHOD", e.getMessage(), e);
		}
		
		return result;
	}
	
//	=================================================================================

}
