// Compile-level stand-in of the Monarchy library's class (no registry serves it): the chat SDK's generated Dagger factories name the type only.
package com.zhuinden.monarchy;

public class Monarchy {
}
