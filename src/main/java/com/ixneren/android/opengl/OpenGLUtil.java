/*
 * Wraps common OpenGL ES 2.0 steps: reading the GL error flag, compiling shaders and linking them
 * into a program, and checking that the caller runs on the GL thread. createProgram compiles both
 * shaders through compileShader, links them, and deletes the shader objects before it returns. A
 * return of 0 signals failure at any stage, with the driver's info log sent to trace logging. The
 * error checks call glGetError, so they report whatever error is pending from any earlier call in
 * the current context, not only from the named method.
 */
package com.ixneren.android.opengl;

import android.opengl.GLES20;
import android.opengl.GLU;

import com.ixneren.common.android.Log;

public abstract class OpenGLUtil {
	private static final String logTag = OpenGLUtil.class.getSimpleName();

	/**
	 * Checks for a pending opengl error.
	 * Throws RuntimeException if there was an error
	 * 
	 * @param methodName The name of the method that causes the error, at this point
	 */
	public static void checkGlError(String methodName) {
		checkGlErrorLenient(methodName, false);
	}
	
	/**
	 * Reads one pending error code. In lenient mode the error is logged as a warning with the
	 * built exception attached instead of being thrown, so the caller carries on.
	 */
	public static void checkGlErrorLenient(String methodName, boolean isLenient) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			String errMsg = GLU.gluErrorString(error);
        	RuntimeException e = new RuntimeException(methodName + ": glError " + error + ": " + errMsg);
        	if (!isLenient) {
        		throw e;
        	} else {
        		Log.logWarningWithThrowable(logTag, "Lenient check for GL error failed", e);
        	}
        }
	}
	
	/**
	 * Clears a single pending opengl error, if any.
	 */
	public static void clearGlError() {
		GLES20.glGetError();
	}

	public static int createProgram(String vertexSource, String fragmentSource) {
        int vertexShader = OpenGLUtil.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader = OpenGLUtil.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        if (pixelShader == 0) {
            // Frees the already compiled vertex shader so that a failed fragment compile leaves no
            // shader object behind.
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            GLES20.glAttachShader(program, vertexShader);
            OpenGLUtil.checkGlError("glAttachShader");
            GLES20.glAttachShader(program, pixelShader);
            OpenGLUtil.checkGlError("glAttachShader");
            GLES20.glLinkProgram(program);
            int[] linkStatus = new int[1];
            GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.logTrace(logTag, "Could not link program: ");
                Log.logTrace(logTag, GLES20.glGetProgramInfoLog(program));
                GLES20.glDeleteProgram(program);
                program = 0;
            }
        }
        // Runs on both the success and failure paths. While attached to a live program, a deleted
        // shader is only flagged for deletion, so the linked program stays usable.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
	}
	
	public static int compileShader(int shaderType, String source) {
		int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            // A status of 0 (GL_FALSE) means compilation failed; the log is read before the shader
            // is deleted, because deletion discards it.
            if (compiled[0] == 0) {
                Log.logTrace(logTag, "Could not compile shader " + shaderType + ":");
                Log.logTrace(logTag, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
	}
	
	public static void assertGlThread() {
		Thread thread = Thread.currentThread();
		String name = thread.getName();
		// The check depends only on the thread's name starting with "GLThread"; any other thread
		// fails it through Log.mustBeTrueWithMessage.
		Log.mustBeTrueWithMessage(name.startsWith("GLThread"), "Must perform this from Gl Thread. Current thread [" + name + "]");
	}
}
