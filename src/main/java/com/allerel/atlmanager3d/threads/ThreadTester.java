package com.allerel.atlmanager3d.threads;

import java.util.Map;

public class ThreadTester {

	
	/**
	 * Imprime información sobre todos los hilos
	 * que actualmente hay creados y en ejecución.
	 */
	public static void dumpThreadInfo() {
		
		System.out.println("\n--- Start thread dump ---");
		
		// Obtener stack de hilos
		Map<Thread, StackTraceElement[]> mThreadsStack = Thread.getAllStackTraces();
		
		// Imprimir información para cada uno
		for (Thread thread : mThreadsStack.keySet()) {

			System.out.println("> Thread \"" + thread.getName() + "\"");
			System.out.println("   - class=" + thread.getClass().getName());
			System.out.println("   - isAlive=" + thread.isAlive());
			System.out.println("   - isDaemon=" + thread.isDaemon());

			StackTraceElement[] stackInfo = mThreadsStack.get(thread);
			if (stackInfo.length > 0) {
				System.out.println("   - Trace Class: " + stackInfo[0].getClassName());
				System.out.println("   - Trace Method: " + stackInfo[0].getMethodName());
				System.out.println("   - Trace File: " + stackInfo[0].getFileName());
				System.out.println("   - Trace Line: " + stackInfo[0].getLineNumber());
			}

		}

		System.out.println("\n > Number of threads: " + mThreadsStack.size());
		System.out.println("--- Finished thread dump ---\n");
		
	}

	
	
	
	/**
	 * Detiene todos los hilos cuyo nombre coincide con la expresión regular received.
	 * @param received expresión regular para los nombres de los hilos
	 */
	public static void killThreads(String received) {
		
		Map<Thread, StackTraceElement[]> mThreadsStack = Thread.getAllStackTraces();
		
		for (Thread thread : mThreadsStack.keySet()) {
			
			if (thread.getName().matches(received)) {
				System.out.println("[DEBUG] Stopping thread: " + thread.getName());
				thread.stop();
			}
			
		}
		
	}
	
}
