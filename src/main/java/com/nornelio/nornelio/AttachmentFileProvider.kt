/*
 * Declares a FileProvider subclass that keeps all inherited behavior unchanged.
 */
package com.nornelio.nornelio

import androidx.core.content.FileProvider

class AttachmentFileProvider : FileProvider()
