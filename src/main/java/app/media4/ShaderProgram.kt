package app.media4

/**
 * Compiled shader program
 */
interface ShaderProgram
{
	/**
	 * Instructs GPU to use compiled program
	 */
	fun use()
}
