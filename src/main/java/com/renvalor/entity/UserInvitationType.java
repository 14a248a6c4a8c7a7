package com.renvalor.entity;

/**
 * Invitation status of a team member (column user_org.invitation_status).
 */
public enum UserInvitationType {
	SENT, ACCEPTED
}
