/*
 * Manages conversations by id: create, rename, delete, list and load. Adding a message and
 * attaching or detaching an entity each take the conversation and return a ConversationEntity, so
 * results can feed the next call.
 */
package de.dfki.sds.atic.api;

import de.dfki.sds.atic.jenatic.AticEntity;

import java.util.List;

public interface ChatStore {

    ConversationEntity createConversation(String id);

    void renameConversation(ConversationEntity conversation, String title);

    void deleteConversation(ConversationEntity conversation);

    List<ConversationEntity> listConversations();

    ConversationEntity loadConversation(ConversationEntity conversation);

    ConversationEntity addMessage(MessageEntity message, ConversationEntity conversation);

    ConversationEntity attachEntity(AticEntity entity, ConversationEntity conversation);

    ConversationEntity detachEntity(AticEntity entity, ConversationEntity conversation);
}
