/*
 * Stand-in for the SMMA recognition engine's DataDescriptor (a proxy of the native library
 * libsmma, which no registry serves). Base of the descriptors a data provider hands the engine.
 */
package com.veldenia.smma;

public class DataDescriptor {
}
