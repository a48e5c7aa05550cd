/* Stand-in for the native streaming library libisar-client.so (the renderer and streaming
   client on a device), which is not rebuilt here: PlayerActivity's static block loads it, and
   the entry point that NativeActivity looks up does nothing. */
#include <stddef.h>

void ANativeActivity_onCreate(void *activity, void *savedState, size_t savedStateSize) {
}
