/*
 * Draws an Object3DData with one linked GLES 2.0 shader program, and is the base that concrete
 * drawers extend. draw() switches to the program and computes the model-view and
 * model-view-projection matrices into reused fields. It binds the position, texture-unit, normal
 * and texture-coordinate vertex arrays and uploads the material, light and effect uniforms.
 * drawShape() then picks an indexed or array draw path from the object's data. The supports* hooks
 * gate the texture, normal, lighting and MV-matrix steps. setLightColor must be called before the
 * first draw, because every draw reads the stored light arrays.
 */
package com.example.user.AOmodel3D.android_3d_model_engine.drawer;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3D;
import com.example.user.AOmodel3D.android_3d_model_engine.model.Object3DData;
import com.example.user.AOmodel3D.util.android.content.GLUtil;
import com.example.user.kendaigo.CameraPreviewActivity;
import com.example.user.objloader.GLES;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply the shader sources and turn features on by overriding the supports* methods;
 * every uniform and attribute lookup goes through mProgram.
 */
public abstract class Object3DImpl implements Object3D {

	// shader 共用的金屬材質常數
	static final String metals = "const vec4 metal1_amb = vec4(0.25,0.20,0.07,1.0);\nconst vec4 metal1_dif = vec4(0.75,0.61,0.23,1.0);\nconst vec4 metal1_spe = vec4(6.3,5.6,3.7,1.0);\nconst vec4 metal2_amb = vec4(0.05,0.05,0.06,1.0);\nconst vec4 metal2_dif = vec4(0.18,0.17,0.23,1.0);\nconst vec4 metal2_spe = vec4(9.0,9.0,9.0,1.0);\n";
	// 彩虹魔法效果的 fragment shader 片段
	static final String rainbow_main = "  float time = u_time * u_smoky;\n  vec2 p = v_TexCoordinate * 8.0 * u_smoky;\n  int ss = int(u_smoky * 5.0);\n  for(int i=1;i<ss;i++) {\n    vec2 newp=p;\n    float speed = 400.0;\n    newp.x+=0.6/float(i)*sin(float(i)*p.y+time/(100.0/speed)+0.3*float(i))+1.0;\n    newp.y+=0.6/float(i)*sin(float(i)*p.x+time/(100.0/speed)+0.3*float(i+10))-1.4;\n    p=newp;\n  }\n  vec4 difcolor = vec4(0.5*sin(3.0*p.x)+0.5,0.5*sin(2.0*p.y)+0.5,sin(p.x+p.y),1.0);\n";
	// 煙霧魔法效果的 fragment shader 片段
	static final String smoky_main = "  float time = u_time * u_smoky;\n  vec3 u_ii = vec3(1.2, 0.95, 1.5);\n  vec3 u_iim = vec3(1.93, 1.25, 1.7);\n  float i0 = u_ii.x;\n  float i1 = u_ii.y;\n  float i2 = u_ii.z;\n  vec2 uv = v_TexCoordinate * 8.0 * u_smoky;\n  vec2 i4 = vec2(0.0, 0.0);\n  int ss = int(u_smoky * 4.0);\n  for(int s=0;s<ss;s++) {\n    vec2 r;\n    r=vec2(cos(uv.y*i0-i4.y+time/i1),sin(uv.x*i0+i4.x+time/i1))/i2;\n    r+=vec2(-r.y,r.x)*0.2;\n    uv.xy+=r;\n    i0*=u_iim.x;\n    i1*=u_iim.y;\n    i2*=u_iim.z;\n    i4+=r.xy*1.0+0.5*time*i1;\n  }\n  float r = sin(uv.x-time)*0.5+0.3;\n  float b = sin(uv.y+time)*0.5+0.3;\n  float g = sin((sqrt(uv.x*uv.x+uv.y*uv.y)+time))*0.5+0.3;\n  vec4 difcolor = vec4(r,b,g,1.0);\n";

	private final float[] mMatrix = new float[16];
	/**
	 * Reused output buffer for getMvMatrix; callers get this same array back, so a later call
	 * overwrites what they hold.
	 */
	private final float[] mvMatrix = new float[16];
	/**
	 * Reused output buffer for getMvpMatrix, overwritten on each call like mvMatrix.
	 */
	private final float[] mvpMatrix = new float[16];

	private long counter = -1;
	/**
	 * Only a value >= 0 enables the vertex-count animation in drawShape, and 0 means "capture the
	 * current phase on the next draw".
	 */
	private double shift = -1;
	private final String id;

	/**
	 * Starts true, and drawShape clears it once checkGlError reports an error after an
	 * unsigned-int glDrawElements; from then on indices come from the short buffer.
	 */
	private boolean drawUsingUnsignedInt = true;

	/**
	 * Ambient, diffuse and specular light colours stored by setLightColor; only the first three
	 * components are sent.
	 */
	private float[] light_a;
	private float[] light_d;
	private float[] light_s;

	/**
	 * Per-file-name UV animation frames, loaded from CameraPreviewActivity in setTextures.
	 * setExtraUV runs only after some draw has taken the texture path.
	 */
	private Map<String, float[][]> textureAnim;

	protected final Map<Integer, String> cache1 = new HashMap<Integer, String>();
	protected final int mProgram;

	/**
	 * Compiles both shader stages and links them, binding the given attribute names; the resulting
	 * program id is fixed for this instance's lifetime.
	 */
	public Object3DImpl(String id, String vertexShaderCode, String fragmentShaderCode, String... attributes) {
		this.id = id;
		Log.i("Object3DImpl", "Compiling 3D Drawer... " + id);
		int vertexShader = GLUtil.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
		int fragmentShader = GLUtil.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
		mProgram = GLUtil.createAndLinkProgram(vertexShader, fragmentShader, attributes);
		Log.i("Object3DImpl", "Compiled 3D Drawer (" + id + ") with id " + mProgram);
	}

	@Override
	public void draw(Object3DData object3DData, float[] perspectiveM, float[] viewM, Map<byte[], Integer> textures,
	                 float[] lightPosInEyeSpace, float alpha, float metallicity, float removeTex,
	                 float smoky, float uTime) {
		// Delegates to the full overload with the object's own draw mode and draw size.
		draw(object3DData, perspectiveM, viewM, object3DData.getDrawMode(), object3DData.getDrawSize(),
				textures, lightPosInEyeSpace, alpha, metallicity, removeTex, smoky, uTime);
	}

	/**
	 * The steps run in a fixed order: use the program, then the matrices, vertex arrays,
	 * materials, lights, optional textures and normals, then the effect uniforms, and finally the
	 * draw. Every glUniform call applies to the program made current by glUseProgram, so that call
	 * must come first.
	 */
	@Override
	public void draw(Object3DData object3DData, float[] perspectiveM, float[] viewM, int drawMode, int drawSize,
	                 Map<byte[], Integer> textures, float[] lightPosInEyeSpace, float alpha, float metallicity,
	                 float removeTex, float smoky, float uTime) {
		// Before drawing arrays, define the shader for use in OpenGL (uses the shader program)
		// OpenGL呼叫定義的shader去執行
		GLES20.glUseProgram(mProgram);

		// The view matrix is multiplied on the left of the model matrix, and projection on the
		// left of the result, giving P * V * M.
		float[] modelM = getMMatrix(object3DData);                                                    // 物體在 model space 裡的變型
		float[] mvM = getMvMatrix(modelM, viewM);                                                   // 物體在 eye space裡的變型
		float[] mvpM = getMvpMatrix(mvM, perspectiveM);                                             // 將裁切範圍框框的位置套上去
		setMvpMatrix(mvpM);

		int vertexArrayIndex = setPosition(object3DData);
		int textureCoodinateUnitIndex = setTextureCoodinateUnit(object3DData);

		setAmbColor(object3DData);
		setDifColor(object3DData);
		setSpeColor(object3DData);
		setMatShininess(object3DData);
		// Reads light_a, light_d and light_s, which hold values only after setLightColor has run.
		setLightColor_everytime();

		// Textures are bound only when the map has entries and the subclass supports them. The
		// drawer with id "V5" instead feeds texture coordinates without binding any texture.
		if (textures.size() != 0 && supportsTextures()) {
			setTextures(object3DData, textures);
		} else if (this.id.equals("V5")) {
			setTextureCoordinates(object3DData);
		}
		int normalVectorArrayIndex = -1;
		if (supportsNormals()) { normalVectorArrayIndex = setNormals(object3DData); }
		if (supportsMvMatrix()) {
			setMvMatrix(mvM);
			// The normal matrix is computed by GLES.normalM from the model-view matrix and
			// uploaded beside it.
			final float[] normalM = new float[16];
			GLES.normalM(normalM, mvM);
			setNMatrix(normalM);
		}

		// Out-of-range values skip the upload, so the program keeps whatever value the uniform
		// last had. For example, alpha = -1 leaves the previous a_BL in place.
		if (alpha >= 0 && alpha <= 1) setAlpha(alpha);
		if (metallicity >= 0 && metallicity <= 2) setMetalic(metallicity);
		if (removeTex >= 0 && removeTex <= 1) removeTex(removeTex);
		// object Texture 貼圖動畫
		if (textureAnim != null) setExtraUV(object3DData);
		// 與shader魔法效果相關
		setSmoky(smoky);
		// 算魔法進度安插進去
		if (smoky == 1) setTime(uTime);
		// 有設定光源才作用
		if (lightPosInEyeSpace != null && supportsLighting()) setLightPos(lightPosInEyeSpace);

		// Draw the shape
		drawShape(object3DData, drawMode, drawSize);

		// Disable vertex array
		GLES20.glDisableVertexAttribArray(vertexArrayIndex);
		// Normal and texture-unit arrays are disabled only when they were enabled; -1 marks "not
		// set" for normals.
		if (normalVectorArrayIndex != -1) {
			GLES20.glDisableVertexAttribArray(normalVectorArrayIndex);
		}
		if (textureCoodinateUnitIndex != -1) {
			GLES20.glDisableVertexAttribArray(textureCoodinateUnitIndex);
		}
	}

	/**
	 * The parameter is not read; the matrix comes from the static Object3DData.getModelMatrix().
	 */
	public float[] getMMatrix(Object3DData object3DData) {
		return Object3DData.getModelMatrix();
	}

	// 將物體空間的矩陣model matrix點放到eye space位置
	public float[] getMvMatrix(float[] mMatrix, float[] vMatrix) {
		// Result is vMatrix * mMatrix, written into the shared mvMatrix field.
		Matrix.multiplyMM(mvMatrix, 0, vMatrix, 0, mMatrix, 0);
		return mvMatrix;
	}

	protected float[] getMvpMatrix(float[] mvMatrix, float[] perspectiveM) {
		// Result is perspectiveM * mvMatrix, written into the shared mvpMatrix field.
		Matrix.multiplyMM(mvpMatrix, 0, perspectiveM, 0, mvMatrix, 0);

		return mvpMatrix;
	}

	// 將mvpMatrix倒進去shader專門放進model view projection matrix的地方
	protected void setMvpMatrix(float[] mvpMatrix) {
		int uMVPMatrixIndex = GLES20.glGetUniformLocation(mProgram, "u_MVPMatrix");
		GLUtil.checkGlError("glGetUniformLocation_uMVPM");
		GLES20.glUniformMatrix4fv(uMVPMatrixIndex, 1, false, mvpMatrix, 0);
		GLUtil.checkGlError("glUniformMatrix4fv");
	}

	/**
	 * Feeds one float per vertex from the texture-unit map and enables the attribute
	 * unconditionally. The returned location is what draw later disables.
	 */
	protected int setTextureCoodinateUnit(Object3DData object3DData) {
		final int textureCoodinateUnitIndex = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinateUnit");
		GLUtil.checkGlError("glGetAttribLocation_texcoordunit");
		// The buffer position is rewound to 0 because glVertexAttribPointer reads the buffer from
		// its current position.
		object3DData.getTexture_unit_map().position(0);

		GLES20.glVertexAttribPointer(textureCoodinateUnitIndex, 1, GLES20.GL_FLOAT,
				false, 0, object3DData.getTexture_unit_map());

		GLES20.glEnableVertexAttribArray(textureCoodinateUnitIndex);
		return textureCoodinateUnitIndex;
	}

	protected void setColor(Object3DData object3DData) {
		// Uniform set 把支援的顏色塞進去，沒有顏色時用預設值
		int colorHandle = GLES20.glGetUniformLocation(mProgram, "vColor");
		GLUtil.checkGlError("glGetUniformLocation_vColor");
		// Falls back to DEFAULT_COLOR when the object has no colour of its own.
		GLES20.glUniform4fv(colorHandle, 1, (object3DData.getColor() != null) ? object3DData.getColor() : DEFAULT_COLOR, 0);
		GLUtil.checkGlError("glUniform4fv");
	}

	protected void setDifColor(Object3DData object3DData) {
		// Uploads one element of the u_MaterialDiffuse array per entry in getMaterials2;
		// getDifColors needs at least that many entries, indexed in the same order.
		for (int i = 0; i < object3DData.getMaterials2().size(); i++) {
			int difColorHandle = GLES20.glGetUniformLocation(mProgram, "u_MaterialDiffuse[" + i + "]");
			GLUtil.checkGlError("glGetUniformLocation_uMD");
			GLES20.glUniform4fv(difColorHandle, 1, object3DData.getDifColors().get(i), 0);
			GLUtil.checkGlError("glUniform4fv");
		}
	}

	protected void setAmbColor(Object3DData object3DData) {
		// Same per-material indexing as setDifColor, taking the colours from getAmbColors.
		for (int i = 0; i < object3DData.getMaterials2().size(); i++) {
			int ambColorHandle = GLES20.glGetUniformLocation(mProgram, "u_MaterialAmbient[" + i + "]");
			GLUtil.checkGlError("glGetUniformLocation_uMA");
			GLES20.glUniform4fv(ambColorHandle, 1, object3DData.getAmbColors().get(i), 0);
			GLUtil.checkGlError("glUniform4fv");
		}
	}

	protected void setSpeColor(Object3DData object3DData) {
		// Same per-material indexing as setDifColor, taking the colours from getSpeColors.
		for (int i = 0; i < object3DData.getMaterials2().size(); i++) {
			int speColorHandle = GLES20.glGetUniformLocation(mProgram, "u_MaterialSpecular[" + i + "]");
			GLUtil.checkGlError("glGetUniformLocation_uMS");
			GLES20.glUniform4fv(speColorHandle, 1, object3DData.getSpeColors().get(i), 0);
			GLUtil.checkGlError("glUniform4fv");
		}
	}

	protected void setMatShininess(Object3DData object3DData) {
		// Uploads one float per material, taking the shininess values from getShininesses in
		// material order.
		for (int i = 0; i < object3DData.getMaterials2().size(); i++) {
			int shineColorHandle = GLES20.glGetUniformLocation(mProgram, "u_MaterialShininess[" + i + "]");
			GLUtil.checkGlError("glGetUniformLocation_uMSh");
			GLES20.glUniform1f(shineColorHandle, object3DData.getShininesses().get(i));
			GLUtil.checkGlError("glUniform1fv");
		}
	}

	// Set vector color attrs for use as array.
	protected int setColors(Object3DData object3DData) {
		int colorsArrayIndex = GLES20.glGetAttribLocation(mProgram, "a_Color");
		GLUtil.checkGlError("glGetAttribLocation_color");

		object3DData.getVertexColorsArrayBuffer().position(0);
		// Four floats per vertex with stride 0, meaning the colours are tightly packed RGBA.
		GLES20.glVertexAttribPointer(colorsArrayIndex, 4, GLES20.GL_FLOAT, false, 0, object3DData.getVertexColorsArrayBuffer());
		GLUtil.checkGlError("glVertexAttribPointer");

		GLES20.glEnableVertexAttribArray(colorsArrayIndex);
		GLUtil.checkGlError("glEnableVertexAttribArray");
		return colorsArrayIndex;
	}

	// 把物件身上的模型座標buffer告訴shader，並且config有效的模型座標有幾個float
	protected int setPosition(Object3DData object3DData) {
		int vertexArrayIndex = GLES20.glGetAttribLocation(mProgram, "a_Position");
		GLUtil.checkGlError("glGetAttribLocation_a_pos");

		// The expanded vertex-array buffer is preferred, and the plain vertex buffer is used when
		// it is null. drawShape makes the same choice so that vertex counts match.
		FloatBuffer targetBuffer = object3DData.getVertexArrayBuffer() != null ?
				object3DData.getVertexArrayBuffer() : object3DData.getVertexBuffer();
		targetBuffer.position(0);

		// Stride 12 equals 3 floats × 4 bytes, so positions are tightly packed x, y, z.
		GLES20.glVertexAttribPointer(vertexArrayIndex, 3, GLES20.GL_FLOAT, false,
				12, targetBuffer);
		GLUtil.checkGlError("glVertexAttribPointer");

		GLES20.glEnableVertexAttribArray(vertexArrayIndex);
		GLUtil.checkGlError("glEnableVertexAttribArray");
		return vertexArrayIndex;
	}

	protected int setNormals(Object3DData object3DData) {
		int normalVectorArrayIndex = GLES20.glGetAttribLocation(mProgram, "a_Normal");
		GLUtil.checkGlError("glGetAttribLocation_a_normal");

		// Same preference as setPosition: the per-vertex normals array first, otherwise
		// getNormals().
		FloatBuffer targetBuffer = object3DData.getVertexNormalsArrayBuffer() != null ?
				object3DData.getVertexNormalsArrayBuffer() : object3DData.getNormals();
		targetBuffer.position(0);

		GLES20.glVertexAttribPointer(normalVectorArrayIndex, 3, GLES20.GL_FLOAT, false,
				0, targetBuffer);
		GLES20.glEnableVertexAttribArray(normalVectorArrayIndex);
		GLUtil.checkGlError("glEnableVertexAttribArray");

		return normalVectorArrayIndex;
	}

	// 把接收到的值處理後，傳到shader，在屬性值組裡面去申請處理一個空間給接收alpha變數
	protected void setAlpha(float alpha) {
		// The value goes into the uniform named a_BL in this program.
		int alphaHandle = GLES20.glGetUniformLocation(mProgram, "a_BL");
		GLUtil.checkGlError("glGetUniformLocation_aBL");
		GLES20.glUniform1f(alphaHandle, alpha);
	}

	protected void setMetalic(float metalic) {
		// draw only calls this for values in [0, 2].
		int metalHandle = GLES20.glGetUniformLocation(mProgram, "u_Metal");
		GLUtil.checkGlError("glGetUniformLocation_metal");
		GLES20.glUniform1f(metalHandle, metalic);
	}

	// 存在用來控制不使用貼圖的傳遞變數
	protected void removeTex(float removeTex) {
		// draw only calls this for values in [0, 1].
		int removeTexHandle = GLES20.glGetUniformLocation(mProgram, "u_removeTexture");
		GLUtil.checkGlError("glGetUniformLocation_removeTex");
		GLES20.glUniform1f(removeTexHandle, removeTex);
	}

	protected void setSmoky(float smoky) {
		int smokyHandle = GLES20.glGetUniformLocation(mProgram, "u_smoky");
		GLES20.glUniform1f(smokyHandle, smoky);
	}

	protected void setTime(float u_Time) {
		int UTimeHandle = GLES20.glGetUniformLocation(mProgram, "u_time");
		GLES20.glUniform1f(UTimeHandle, u_Time);
	}

	private int texAnimCount = 0;

	/**
	 * For each texture picture, the path is cut to its last segment by the greedy ".+/" match (for
	 * example "a/b/c.png" becomes "c.png"). That name is looked up in textureAnim, and the chosen
	 * UV offset goes to ex_UV[i]. Row 0 holds the frame period; rows 1 and after are frames.
	 */
	protected void setExtraUV(Object3DData object3DData) {
		for (int i = 0; i < object3DData.getTexPics().size(); i++) {
			GLUtil.checkGlError("glGetUniformLocation_ex_UV");
			if (object3DData.getTexPics().get(i) != null) {
				float[][] nextFrames = textureAnim.get(
						object3DData.getTexPics().get(i).replaceFirst(".+/","") );
				if (nextFrames != null) {
					// 第一列的第一個值是每幾次繪製換一格，之後每列是一格的 UV 位移
					final int no_ani_ver = (int) nextFrames[0][0];
					// Example: with a period of 3 and 4 rows (3 frames), texAnimCount = 7 gives
					// 7/3 = 2, then 2 % 3 = 2, then +1 = row 3. Each frame therefore stays on
					// screen for 3 draws.
					float[] temp = nextFrames[(texAnimCount / no_ani_ver) % (nextFrames.length - 1) + 1];
					GLES20.glUniform2fv(GLES20.glGetUniformLocation(mProgram, "ex_UV[" + i + "]"),
							1, temp, 0);
				}
			}
		}
		// The counter advances once per draw, not once per picture, so every picture steps in
		// lockstep.
		texAnimCount++;
	}

	protected void setLightPos(float[] lightPosInEyeSpace) {
		// Uniform set 把支援的接收光源位置，這是由傳進來的動態光源決定
		int lightPosHandle = GLES20.glGetUniformLocation(mProgram, "u_LightPos");
		// Only x, y and z are sent; a fourth component, if present, is ignored.
		GLES20.glUniform3f(lightPosHandle, lightPosInEyeSpace[0], lightPosInEyeSpace[1],
				lightPosInEyeSpace[2]);
	}

	@Override
	public void setLightColor(float[] ambcolor, float[] difcolor, float[] specolor) {
		// The arrays are stored by reference, and setLightColor_everytime reads them on every
		// draw.
		light_a = ambcolor;
		light_d = difcolor;
		light_s = specolor;
	}

	protected void setLightColor_everytime() {
		// Set the Light color in the shader.
		int lightColorHandle1 = GLES20.glGetUniformLocation(mProgram, "u_LightAmbient");
		int lightColorHandle2 = GLES20.glGetUniformLocation(mProgram, "u_LightDiffuse");
		int lightColorHandle3 = GLES20.glGetUniformLocation(mProgram, "u_LightSpecular");
		GLUtil.checkGlError("glGetUniformLocation_uLightColor");

		// Alpha is forced to 1 for all three light colours.
		GLES20.glUniform4f(lightColorHandle1, light_a[0], light_a[1], light_a[2], 1f);
		GLES20.glUniform4f(lightColorHandle2, light_d[0], light_d[1], light_d[2], 1f);
		GLES20.glUniform4f(lightColorHandle3, light_s[0], light_s[1], light_s[2], 1f);
	}

	protected void setMvMatrix(float[] mvMatrix) {
		int uMVMatrixIndex = GLES20.glGetUniformLocation(mProgram, "u_MVMatrix");
		GLUtil.checkGlError("glGetUniformLocation_uMVM");
		GLES20.glUniformMatrix4fv(uMVMatrixIndex, 1, false, mvMatrix, 0);
		GLUtil.checkGlError("glUniformMatrix4fv");
	}

	protected void setNMatrix(float[] nMatrix) {
		int uNMatrixIndex = GLES20.glGetUniformLocation(mProgram, "u_NormalMatrix");
		GLUtil.checkGlError("glGetUniformLocation_uNM");
		GLES20.glUniformMatrix4fv(uNMatrixIndex, 1, false, nMatrix, 0);
		GLUtil.checkGlError("glUniformMatrix4fv");
	}

	// 貼圖頭與貼圖模板的程式碼
	protected void setTextures(Object3DData object3DData, Map<byte[], Integer> textures) {
		// texture 裝填與切換，目前大小最大為16
		int TileTtextures[] = new int[]{GLES20.GL_TEXTURE0, GLES20.GL_TEXTURE1, GLES20.GL_TEXTURE2, GLES20.GL_TEXTURE3,
				GLES20.GL_TEXTURE4, GLES20.GL_TEXTURE5, GLES20.GL_TEXTURE6, GLES20.GL_TEXTURE7,
				GLES20.GL_TEXTURE8, GLES20.GL_TEXTURE9, GLES20.GL_TEXTURE10,GLES20.GL_TEXTURE11,
				GLES20.GL_TEXTURE12,GLES20.GL_TEXTURE13,GLES20.GL_TEXTURE14,GLES20.GL_TEXTURE15 };

		// 把紋理頭支援的圖片陣列綁上去支援的圖片，shader內部也會支援多個紋理頭
		textureAnim = CameraPreviewActivity.getTexpcsanim();
		for (int i = 0; i < object3DData.getTexPics().size(); i++) {
			GLES20.glActiveTexture(TileTtextures[i]);
			GLUtil.checkGlError("glActiveTexture");
			// The picture name maps through CameraPreviewActivity.getTexpcsdata() to a byte-array
			// key, and the key maps to a GL texture id in the given map.
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures.get(CameraPreviewActivity.getTexpcsdata().
					get(object3DData.getTexPics().get(i))));
			GLUtil.checkGlError("glBindTexture");

			// 告訴 shader 第 i 個 sampler 使用第 i 個紋理頭
			int aui4textures = GLES20.glGetUniformLocation(mProgram, "u_Texture[" + i + "]");
			GLUtil.checkGlError("glGetUniformLocation_uTexi");
			GLES20.glUniform1i(aui4textures, i);
			GLUtil.checkGlError("glUniform1i");

			// a_TexCoordinate 貼圖的點座標
			int a_TexCoordinate = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
			GLUtil.checkGlError("glGetAttribLocation_a_coord");

			GLES20.glEnableVertexAttribArray(a_TexCoordinate);
			GLUtil.checkGlError("glEnableVertexAttribArray");

			object3DData.getTextureCoordsArrayBuffer().position(0);
			GLES20.glVertexAttribPointer(a_TexCoordinate, 2, GLES20.GL_FLOAT, false,
					0, object3DData.getTextureCoordsArrayBuffer());
			
			GLUtil.checkGlError("glVertexAttribPointer");
		}
	}

	/**
	 * Binds two floats per vertex of texture coordinates without binding any texture. draw uses
	 * this for the "V5" drawer when the texture path is skipped.
	 */
	protected void setTextureCoordinates(Object3DData object3DData) {
		int a_TexCoordinate = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
		GLUtil.checkGlError("glGetAttribLocation_a_texcoord");

		GLES20.glEnableVertexAttribArray(a_TexCoordinate);
		GLUtil.checkGlError("glEnableVertexAttribArray");

		object3DData.getTextureCoordsArrayBuffer().position(0);
		GLES20.glVertexAttribPointer(a_TexCoordinate, 2, GLES20.GL_FLOAT, false,
				0, object3DData.getTextureCoordsArrayBuffer());

		GLUtil.checkGlError("glVertexAttribPointer");
	}

	protected void drawShape(Object3DData object3DData, int drawMode, int drawSize) {
		// Load the vertex data
		// 將程式設定從指定的buffer處，依照指定的大小取用vertexdata，再放到vertex attribute等待指定
		FloatBuffer modelBuffer = object3DData.getVertexArrayBuffer() != null ?
				object3DData.getVertexArrayBuffer() : object3DData.getVertexBuffer();
		modelBuffer.position(0);  // 為了每回合都讀取vertexbuffer的開頭

		// 每筆為 {繪製模式, 起點, 數量}
		List<int[]> drawModeList = object3DData.getDrawModeList();
		// Starts with the int index buffer and switches to the short buffer once
		// drawUsingUnsignedInt has been cleared. Objects flagged to draw using arrays drop the
		// index buffer entirely.
		Buffer drawListBuffer = object3DData.getDrawOrder();
		int mode = GLES20.GL_UNSIGNED_INT;
		if (!drawUsingUnsignedInt) {
			drawListBuffer = object3DData.getDrawOrderAsShort();
			mode = GLES20.GL_UNSIGNED_SHORT;
		}

		if (object3DData.isDrawUsingArrays()) {
			drawListBuffer = null;
		}

		// Draw
		if (drawModeList != null) {
			// Non-indexed path: each drawModeList entry is drawn with the caller's drawMode,
			// starting at entry[1] for entry[2] vertices.
			if (drawListBuffer == null) {
				Log.d(object3DData.getId(), "Drawing single polygons using arrays...");
				for (int i = 0; i < drawModeList.size(); i++) {
					int[] drawInfo = drawModeList.get(i);
					int dm = drawInfo[0];
					int dfrom = drawInfo[1];
					int dcount = drawInfo[2];

					// 線框模式且頂點數大於三時，拆成多個三角形繪製
					if (drawMode == GLES20.GL_LINE_LOOP && drawInfo[2] > 3) {
						// Example: a 5-vertex entry starting at 10 gives 3 loops of 3 vertices,
						// starting at 10, 11 and 12.
						for (int n = 0; n < drawInfo[2] - 2; n++) {
							GLES20.glDrawArrays(drawMode, drawInfo[1] + n, 3);
						}
					} else { // 按照增加的方式，繪製所有座標點
						GLES20.glDrawArrays(drawMode, drawInfo[1], drawInfo[2]);
					}
				}
			} else {
				for (int i = 0; i < drawModeList.size(); i++) {
					int[] drawInfo = drawModeList.get(i);
					int dm = drawInfo[0];
					int dfrom = drawInfo[1];
					int dcount = drawInfo[2];

					// Indexed path: each entry uses its own mode, and the buffer position is set
					// to the start index so that glDrawElements reads from there.
					drawListBuffer.position(dfrom);
					GLES20.glDrawElements(dm, dcount, mode, drawListBuffer);
					if (drawUsingUnsignedInt && GLUtil.checkGlError("glDrawElements")) {
						drawUsingUnsignedInt = false;
					}
				}
			}
		} else {
			if (drawListBuffer != null) {
				// With no drawSize, all indices in the buffer are drawn in one call, so drawMode
				// must fit the whole index list.
				if (drawSize <= 0) {
					drawListBuffer.position(0);
					GLES20.glDrawElements(drawMode, drawListBuffer.capacity(), mode, drawListBuffer);
					if (drawUsingUnsignedInt && GLUtil.checkGlError("glDrawElements")) {
						drawUsingUnsignedInt = false;
					}
				} else {
					// Example: 12 indices and drawSize 3 give four calls at positions 0, 3, 6 and
					// 9.
					for (int i = 0; i < drawListBuffer.capacity(); i += drawSize) {
						drawListBuffer.position(i);
						GLES20.glDrawElements(drawMode, drawSize, mode, drawListBuffer);
					}
					if (drawUsingUnsignedInt && GLUtil.checkGlError("glDrawElements")) {
						drawUsingUnsignedInt = false;
					}
				}
			} else {
				if (drawSize <= 0) {
					// Three floats per vertex, so a 36-float buffer yields 12 vertices.
					int count = modelBuffer.capacity() / 3;

					if (shift >= 0) {
						// 依時間週期改變繪製頂點數量的動畫效果
						final double rad = (SystemClock.uptimeMillis() % 10000L) / 10000.0f * 2.0d * Math.PI;
						if (shift == 0) { shift = rad; }

						// At rad = shift, sin(3π/2) = -1 gives norm 0, so the drawn count starts
						// at zero, peaks at the full count after 5 seconds, and falls back.
						double s = Math.sin(rad - shift + 3.0f / 2.0f * Math.PI);
						double norm = (1.0f + s) / 2.0f;
						count = (int) (norm * count);
					}

					GLES20.glDrawArrays(drawMode, 0, count);
				} else {
					// Draws consecutive drawSize-vertex runs across all vertices, for example 12
					// vertices with drawSize 4 give starts 0, 4 and 8.
					for (int i = 0; i < modelBuffer.capacity() / 3; i = i + drawSize) {
						GLES20.glDrawArrays(drawMode, i, drawSize);
					}
				}
			}
		}

	}

	// Don't forget to override these if needed
	protected boolean supportsTextures() {
		// The hooks below all default to false; a subclass overrides one to enable the matching
		// branch in draw.
		return false;
	}

	protected boolean supportsNormals() {
		return false;
	}

	protected boolean supportsLighting() {
		return false;
	}

	protected boolean supportsMvMatrix() {
		return false;
	}

	protected boolean supportsColors() {
		return false;
	}

}
