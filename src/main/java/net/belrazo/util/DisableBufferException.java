/*
 * IOException thrown by BufferedInputStream2 for a negative read length.
 */
package net.belrazo.util;

import java.io.IOException;

public class DisableBufferException extends IOException {}
