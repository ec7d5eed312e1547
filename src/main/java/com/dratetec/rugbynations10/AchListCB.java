package com.dratetec.rugbynations10;

import com.openfeint.api.resource.Achievement;

import java.util.List;

class AchListCB extends Achievement.ListCB
{
	@Override public void onSuccess(List<Achievement> achievements)
	{
		for(int i=0;i<achievements.size();i++)
		{
			Achievement achievement = achievements.get(i);
			int achid = DemoRenderer.getAchievementID(achievement.resourceID());
			// Ids of -1 and ids of NUM_ACHIEVEMENTS or more are skipped so the write stays inside
			// the collected-achievement array.
			if(achid!=-1&&achid<DemoRenderer.NUM_ACHIEVEMENTS)
			{
				DemoRenderer.m_collectedAchievement[achid] = achievement.isUnlocked;
			}
		}
		// Set to 1 only after every entry is copied; -1 marks a failed fetch.
		DemoRenderer.m_collectedAchievements = 1;
	}
	@Override public void onFailure(String exceptionMessage)
	{
		DemoRenderer.m_collectedAchievements = -1;
	}
}
