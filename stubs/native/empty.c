/* Stand-in for the framework's native libraries: an empty shared object, built once per library name that the
   application class loads, so that System.loadLibrary succeeds on the host. The framework's work is done by the
   Java stand-ins under stubs/com/cisco/jabber/jcf. */
