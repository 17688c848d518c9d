/*
 * Empty public class with no fields or methods.
 */
package net.belrazo.podtrapper.media.chapters;

public class Chapters {
}
