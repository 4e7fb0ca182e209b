//Maya ASCII 6.0 scene
//Name: template.ma
//Codeset: UTF-8
requires maya "6.0";
currentUnit -l centimeter -a degree -t millisec;
fileInfo "application" "maya";
//@lorvovik createNode
//@lorvovik connectAttr
createNode script -n "sceneConfigurationScriptNode";
	setAttr ".b" -type "string" 
//@lorvovik playbackOptions
		;
	setAttr ".st" 6;
// End of template.ma
