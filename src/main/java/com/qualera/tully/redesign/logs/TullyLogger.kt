/*
 * Provides static log entry points that Java can call; both overloads end in a body that discards
 * its arguments, so logging has no effect.
 */
package com.qualera.tully.redesign.logs

class TullyLogger {
    companion object{
        @JvmStatic
        fun log(tag: Any? = null, message: String) {
            // Intentionally does nothing
        }

        @JvmStatic
        fun log( message: String){
            log(tag = null, message )
        }

        /**
         * Returns the class name's segment after the last dot, so a tag of class a.b.Foo yields
         * Foo.
         */
        private fun getNameWithoutPackage(tag: Any):String{
            return tag.javaClass.name.split("\\.".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()[tag.javaClass.name.split("\\.".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray().size -1]
        }
    }
}
