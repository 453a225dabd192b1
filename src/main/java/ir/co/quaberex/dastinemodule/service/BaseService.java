/*
 * Declares an empty abstract class with no fields, methods or constructor of its own.
 */
package ir.co.quaberex.dastinemodule.service;

public abstract class BaseService {
}
