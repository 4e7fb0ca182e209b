Hips core.Ik3PointsV Y Abdomen LeftUpLeg RightUpLeg
Abdomen core.Ik3PointsV Y Neck LeftUpArm RightUpArm
Neck core.Ik3PointsXFix Y Neck Head
LeftUpArm core.Ik3PointsV y LeftLowArm LeftUpArm RightUpArm
LeftLowArm core.Ik3PointsXFix y LeftLowArm LeftHand
LeftHand core.IkNull Y
RightUpArm core.Ik3PointsV y RightLowArm LeftUpArm RightUpArm
RightLowArm core.Ik3PointsXFix y RightLowArm RightHand
RightHand core.IkNull Y
LegParent core.Ik3PointsV Y Hips LeftUpLeg RightUpLeg
LeftUpLeg core.Ik3PointsV y LeftLowLeg LeftUpLeg RightUpLeg
LeftLowLeg core.Ik3PointsXFix y LeftLowLeg LeftFoot
LeftFoot core.IkNull Y
RightUpLeg core.Ik3PointsV y RightLowLeg LeftUpLeg RightUpLeg
RightLowLeg core.Ik3PointsXFix y RightLowLeg RightFoot
RightFoot core.IkNull Y
