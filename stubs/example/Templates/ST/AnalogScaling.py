# Analog input scaling section: the device's variable and the user logic, with its name for $NAME$.
name = params[0].getDeviceName()
logic = open(userLogicFile.getPath()).read().strip().replace('$NAME$', name)
thePlugin.writeVariables('<variable name="%s" type="AnalogInput"/>' % name)
thePlugin.writeProgram('<pou name="%s_Scaling">%s</pou>' % (name, logic))
