/*
 * Compiles a vertex and fragment source pair into a linked GL program and wraps setting its
 * uniforms. Failures are logged and recorded in bok, read through ok(), rather than thrown, so a
 * broken program is still created and counted. The static shaderCount holds programs created minus
 * programs released. bind must come before the uniform setters, since GL applies them to the
 * program in use.
 */
package com.xyz.plot;

import android.opengl.GLES20;
import android.util.Log;

public class Shader {
	int program;
	boolean bok;
	static int shaderCount = 0;
	
	public Shader(String vs, String fs)
	{
		bok = true;
		int status[] = new int[1];
		
		Log.i("VS", vs);
		Log.i("FS", fs);
		
		int vshader = GLES20.glCreateShader(GLES20.GL_VERTEX_SHADER);
		GLES20.glShaderSource(vshader, vs);
		GLES20.glCompileShader(vshader);
		GLES20.glGetShaderiv(vshader, GLES20.GL_COMPILE_STATUS, status, 0);

		if (status[0] == 0)
			err("Vertex shader compilation failed: " + status[0] + " " + GLES20.glGetShaderInfoLog(vshader));

		int fshader = GLES20.glCreateShader(GLES20.GL_FRAGMENT_SHADER);
		GLES20.glShaderSource(fshader, fs);
		GLES20.glCompileShader(fshader);
		GLES20.glGetShaderiv(fshader, GLES20.GL_COMPILE_STATUS, status, 0);

		if (status[0] == 0)
			err("Fragment shader compilation failed: " + status[0] + " " + GLES20.glGetShaderInfoLog(fshader));
		
		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, vshader);	
		GLES20.glAttachShader(program, fshader);
		GLES20.glBindAttribLocation(program, 0, "Position");

		GLES20.glLinkProgram(program);		
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);

		if (status[0] == 0)
			err("Shader linking failed: " + status[0] + " " + GLES20.glGetProgramInfoLog(program));
		Log.i("Shader","id:"+program);
		
		// Deleting after linking only flags the shaders; GL frees them when the program itself is
		// deleted.
		GLES20.glDeleteShader(vshader);
		GLES20.glDeleteShader(fshader);
		
		// Counted even when compiling or linking failed, so the count stays balanced only if
		// failed shaders are released too.
		shaderCount++;
	}
	
	public static int getShaderCount()
	{
		return shaderCount;
	}
	
	void err(String s)
	{
		Log.e("Shader", s);
		bok = false;
	}

	public boolean ok()
	{
		return bok;
	}

	public void release()
	{
		GLES20.glDeleteProgram(program);
		shaderCount--;
	}

	public int id()
	{
		return program;
	}

	int findUniform(String name)
	{
		// Looked up on every call; a name absent from the program gives -1, which GL's uniform
		// calls ignore without error.
		return GLES20.glGetUniformLocation(program, name);
	}

	public void uniform(String name, int value)
	{
		GLES20.glUniform1i(findUniform(name), value);
	}

	public void uniform(String name, float value)
	{
		GLES20.glUniform1f(findUniform(name), value);
	}

	public void uniform(String name, float value1, float value2)
	{
		GLES20.glUniform2f(findUniform(name), value1, value2);
	}

	public void uniform(String name, float value1, float value2, float value3)
	{
		GLES20.glUniform3f(findUniform(name), value1, value2, value3);
	}

	public void uniform(String name, float value1, float value2, float value3, float value4)
	{
		GLES20.glUniform4f(findUniform(name), value1, value2, value3, value4);
	}
	
	public void matrix(String name, float[] value)
	{
		GLES20.glUniformMatrix4fv(findUniform(name), 1, false, value, 0);
	}
	
	public void bind()
	{
		GLES20.glUseProgram(program);
	}
}
