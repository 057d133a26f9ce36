// Stand-in for the chat SDK's crypto library type org.gallarel.olm.OlmManager, which no registry
// serves: only the type of a field that the generated Matrix_MembersInjector writes; nothing calls it.
package org.gallarel.olm

class OlmManager
